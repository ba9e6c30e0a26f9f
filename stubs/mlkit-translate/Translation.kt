/*
 * Stand-in for ML Kit translation (com.google.mlkit:translate), which no registry serves: only the
 * members chat/ChatTranslator.kt and captions/CaptionTranslator.kt use. There are no translation
 * models here, so fetching a model and translating fail with MlKitException UNAVAILABLE, and the
 * callers' own fallback (the translation reported as failed, the original text kept) runs.
 * Not part of the app.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.common.model.DownloadConditions
import java.io.Closeable

/** Which language pair a translator is for. */
class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

/** A translator for one language pair. */
interface Translator : Closeable {
    fun downloadModelIfNeeded(): Task<Void>
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void>
    fun translate(input: String): Task<String>
    override fun close()
}

/** Hands out translators. */
object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = Unavailable(options)

    private class Unavailable(private val options: TranslatorOptions) : Translator {
        private fun unavailable() = MlKitException(
            "No translation model for ${options.sourceLanguage} to ${options.targetLanguage} on this device",
            MlKitException.UNAVAILABLE,
        )
        override fun downloadModelIfNeeded(): Task<Void> = Tasks.forException(unavailable())
        override fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> = Tasks.forException(unavailable())
        override fun translate(input: String): Task<String> = Tasks.forException(unavailable())
        override fun close() {}
    }
}
