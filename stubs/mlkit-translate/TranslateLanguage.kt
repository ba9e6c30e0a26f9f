/*
 * Stand-in for ML Kit translation's language list (com.google.mlkit:translate), which no registry
 * serves: only the members chat/ChatTranslator.kt, chat/ChatTranslateLanguages.kt and
 * captions/CaptionTranslator.kt use. There are no translation models here, so no language is
 * offered and no tag maps to one, and the callers' own path for an unsupported language runs.
 * Not part of the app.
 */
package com.google.mlkit.nl.translate

/** The languages translation models exist for: none here. */
object TranslateLanguage {
    /** Every language with a model. */
    @JvmStatic
    fun getAllLanguages(): List<String> = emptyList()

    /** The model language for a BCP-47 tag, or null when there is none. */
    @JvmStatic
    fun fromLanguageTag(languageTag: String): String? = getAllLanguages().firstOrNull { it == languageTag }
}
