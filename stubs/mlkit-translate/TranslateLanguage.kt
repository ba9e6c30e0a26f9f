/*
 * Stand-in for ML Kit translation's language list (com.google.mlkit:translate), which no registry
 * serves: only the members chat/ChatTranslator.kt, chat/ChatTranslateLanguages.kt and
 * captions/CaptionTranslator.kt use. The languages are the module's (its public constants, BCP-47
 * codes); there are no models for them here (Translation.kt), so the callers' own fallback runs.
 * Not part of the app.
 */
package com.google.mlkit.nl.translate

/** The languages the Translate API supports. */
object TranslateLanguage {
    const val AFRIKAANS = "af"; const val ALBANIAN = "sq"; const val ARABIC = "ar"; const val BELARUSIAN = "be"
    const val BENGALI = "bn"; const val BULGARIAN = "bg"; const val CATALAN = "ca"; const val CHINESE = "zh"
    const val CROATIAN = "hr"; const val CZECH = "cs"; const val DANISH = "da"; const val DUTCH = "nl"
    const val ENGLISH = "en"; const val ESPERANTO = "eo"; const val ESTONIAN = "et"; const val FINNISH = "fi"
    const val FRENCH = "fr"; const val GALICIAN = "gl"; const val GEORGIAN = "ka"; const val GERMAN = "de"
    const val GREEK = "el"; const val GUJARATI = "gu"; const val HAITIAN_CREOLE = "ht"; const val HEBREW = "he"
    const val HINDI = "hi"; const val HUNGARIAN = "hu"; const val ICELANDIC = "is"; const val INDONESIAN = "id"
    const val IRISH = "ga"; const val ITALIAN = "it"; const val JAPANESE = "ja"; const val KANNADA = "kn"
    const val KOREAN = "ko"; const val LATVIAN = "lv"; const val LITHUANIAN = "lt"; const val MACEDONIAN = "mk"
    const val MALAY = "ms"; const val MALTESE = "mt"; const val MARATHI = "mr"; const val NORWEGIAN = "no"
    const val PERSIAN = "fa"; const val POLISH = "pl"; const val PORTUGUESE = "pt"; const val ROMANIAN = "ro"
    const val RUSSIAN = "ru"; const val SLOVAK = "sk"; const val SLOVENIAN = "sl"; const val SPANISH = "es"
    const val SWAHILI = "sw"; const val SWEDISH = "sv"; const val TAGALOG = "tl"; const val TAMIL = "ta"
    const val TELUGU = "te"; const val THAI = "th"; const val TURKISH = "tr"; const val UKRAINIAN = "uk"
    const val URDU = "ur"; const val VIETNAMESE = "vi"; const val WELSH = "cy"

    /** Every supported language. */
    @JvmStatic
    fun getAllLanguages(): List<String> = listOf(
        AFRIKAANS, ALBANIAN, ARABIC, BELARUSIAN, BENGALI, BULGARIAN, CATALAN, CHINESE, CROATIAN, CZECH, DANISH, DUTCH,
        ENGLISH, ESPERANTO, ESTONIAN, FINNISH, FRENCH, GALICIAN, GEORGIAN, GERMAN, GREEK, GUJARATI, HAITIAN_CREOLE,
        HEBREW, HINDI, HUNGARIAN, ICELANDIC, INDONESIAN, IRISH, ITALIAN, JAPANESE, KANNADA, KOREAN, LATVIAN, LITHUANIAN,
        MACEDONIAN, MALAY, MALTESE, MARATHI, NORWEGIAN, PERSIAN, POLISH, PORTUGUESE, ROMANIAN, RUSSIAN, SLOVAK,
        SLOVENIAN, SPANISH, SWAHILI, SWEDISH, TAGALOG, TAMIL, TELUGU, THAI, TURKISH, UKRAINIAN, URDU, VIETNAMESE, WELSH,
    )

    /** The model language for a BCP-47 tag, or null when there is none. */
    @JvmStatic
    fun fromLanguageTag(languageTag: String): String? = getAllLanguages().firstOrNull { it == languageTag }
}
