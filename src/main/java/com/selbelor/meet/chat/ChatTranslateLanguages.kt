package com.selbelor.meet.chat

import com.google.mlkit.nl.translate.TranslateLanguage

/** ML Kit's supported languages collapsed to base codes, without duplicates,
 *  sorted by display name (see [ChatTranslateRules.languageName]). */
object ChatTranslateLanguages {
    /**
     * Several ML Kit codes may share one base code. distinct() keeps the first, and the sort is
     * stable.
     */
    fun supported(): List<String> = TranslateLanguage.getAllLanguages()
        .map(ChatTranslateRules::baseLanguage)
        .distinct()
        .sortedBy { ChatTranslateRules.languageName(it) }
}
