/*
 * Translates call captions from other participants into a chosen target language and decides what
 * text each caption line shows. attach chains onto the engine's caption and leave callbacks, and
 * incoming lines are added to a queue. run repeatedly takes batches from the queue, identifies
 * each line's language, translates it with on-device ML Kit translators and reports results
 * through finish. text asks the queue what to display for a line at the current time. Every queue
 * change bumps version for observers, and now ticks once a second while the queue has unfinished
 * work.
 */
package com.selbelor.meet.captions

import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentifier
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import com.selbelor.meet.chat.ChatTranslateLanguages
import com.selbelor.meet.core.Defaults
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class CaptionTranslator {
    companion object {
        val shared: CaptionTranslator by lazy { CaptionTranslator() }
        const val targetKey = "captions.translateTo"
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A missing stored value becomes empty, and an empty target means translation is off.
     */
    private val _target = MutableStateFlow(Defaults.standard.string(targetKey).orEmpty())
    val target = _target.asStateFlow()
    private val _showOriginal = MutableStateFlow(false)
    val showOriginal = _showOriginal
    val queue = CaptionTranslationQueue()
    private val _version = MutableStateFlow(0)
    val version = _version.asStateFlow()
    /**
     * The time is in seconds as a Double, so 1500 ms becomes 1.5; it is the time passed to
     * queue.shown.
     */
    private val _now = MutableStateFlow(System.currentTimeMillis() / 1000.0)
    val now = _now.asStateFlow()
    private val _languages = MutableStateFlow<List<String>>(emptyList())
    val languages = _languages.asStateFlow()
    private var engine: CallEngine? = null
    private var clock: Job? = null

    val on: Boolean get() = _target.value.isNotEmpty()

    /**
     * The choice is persisted and the queue is reset before version is bumped.
     */
    fun setTarget(language: String) {
        _target.value = language
        Defaults.standard[targetKey] = language
        queue.reset()
        changed()
    }

    /**
     * Existing callbacks are wrapped rather than replaced, so handlers set earlier still run
     * first.
     */
    fun attach(engine: CallEngine) {
        this.engine = engine
        val previousCaption = engine.onCaption
        engine.onCaption = { line ->
            previousCaption?.invoke(line)
            incoming(line)
        }
        val previousLeft = engine.onLeft
        engine.onLeft = {
            previousLeft?.invoke()
            queue.reset()
            changed()
            _showOriginal.value = false
        }
    }

    suspend fun loadLanguages() {
        // The list loads once; later calls do nothing while it is non-empty.
        if (_languages.value.isEmpty()) _languages.value = ChatTranslateLanguages.supported()
    }

    private fun incoming(line: CallEngine.ChatLine) {
        // Skips when translation is off, when the line isn't a caption, or when the caption is our
        // own.
        if (!on || line.kind != "caption" || line.from == engine?.myPeer) return
        if (line.text.isEmpty()) return
        // Drops the line only on an explicit true; a null shared instance or false lets it
        // through.
        if (CallE2EE.shared?.thirdPartyRefused(line.principal) == true) return
        queue.add(line.id, line.text, System.currentTimeMillis() / 1000.0)
        changed()
        startClock()
    }

    // Hands out queued captions while fewer than three translations are in flight.
    fun take(): List<CaptionTranslationQueue.Item> {
        // Returns an empty list without bumping version when three or more translations are in
        // flight or nothing is queued.
        if (queue.inFlight < 3 && queue.items.any { it.state == CaptionTranslationQueue.State.Queued }) {
            val got = queue.take()
            changed()
            return got
        }
        return emptyList()
    }

    fun finish(id: String, text: String?) {
        queue.finish(id, text)
        changed()
    }

    fun sessionEnded() {
        queue.requeueInFlight()
        changed()
    }

    fun text(line: CallEngine.ChatLine): String? {
        // The original text is returned when translation is off, when originals are toggled on, or
        // for non-caption lines.
        if (!on || _showOriginal.value || line.kind != "caption") return line.text
        return when (val shown = queue.shown(line.id, line.text, _now.value)) {
            // Null means nothing should be displayed for this line yet.
            CaptionTranslationQueue.Shown.NotYet -> null
            is CaptionTranslationQueue.Shown.Translated -> shown.text
            is CaptionTranslationQueue.Shown.Waiting -> shown.text
            is CaptionTranslationQueue.Shown.Original -> shown.text
        }
    }

    private fun changed() {
        _version.value += 1
    }

    private fun startClock() {
        // Keeps a single ticker; the first update comes one second after it starts.
        if (clock != null) return
        clock = scope.launch {
            while (isActive) {
                delay(1000)
                _now.value = System.currentTimeMillis() / 1000.0
                // Stops after a tick once nothing is unfinished, and clearing clock lets the next
                // incoming caption restart it.
                if (!queue.unfinished) break
            }
            clock = null
        }
    }

    // Translates queued captions until cancelled; on exit, in-flight items go back to the queue.
    internal suspend fun run(target: String) {
        // An unsupported tag gives null, and translate then returns null for every item.
        val to = TranslateLanguage.fromLanguageTag(target)
        val identifier = LanguageIdentification.getClient()
        // Translators are cached per source language for this run and closed in finally.
        val translators = LinkedHashMap<String, Translator>()
        try {
            while (true) {
                val batch = take()
                if (batch.isEmpty()) {
                    // Polls every 150 ms while there is nothing to take.
                    delay(150)
                    continue
                }
                // Waits for the whole batch before taking more.
                coroutineScope {
                    batch.map { item ->
                        async {
                            val translated = try {
                                translate(item.text, to, identifier, translators)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                null
                            }
                            finish(item.id, translated)
                        }
                    }.awaitAll()
                }
            }
        } finally {
            // Also runs on cancellation: in-flight items are requeued and every ML Kit client is
            // closed.
            sessionEnded()
            for (translator in translators.values) {
                translator.close()
            }
            identifier.close()
        }
    }

    private suspend fun translate(
        text: String,
        to: String?,
        identifier: LanguageIdentifier,
        translators: MutableMap<String, Translator>
    ): String? {
        if (to == null) return null
        val detected = identifier.identifyLanguage(text).await()
        // "und" means the language could not be determined.
        if (detected == "und") return null
        val source = TranslateLanguage.fromLanguageTag(detected) ?: return null
        // Same source and target returns the text as is, without loading a model.
        if (source == to) return text
        val translator = translators.getOrPut(source) {
            Translation.getClient(
                TranslatorOptions.Builder().setSourceLanguage(source).setTargetLanguage(to).build()
            )
        }
        // A failed download throws, and run turns that into a null result.
        translator.downloadModelIfNeeded().await()
        return translator.translate(text).await()
    }
}
