package com.selbelor.meet.chate2ee

import java.util.Locale

// The plain words shown to the user about org AI answers.
object OrgAIWords {
    // A reason code turned into one sentence. `org` is the org's display name; `cls`
    // is the raw class marker, shown with the first letter capitalised. A code this
    // client does not know reads as a verification failure.
    fun reason(code: String, org: String, cls: String = ""): String = when (code) {
        "health" -> "$org's AI server is not answering."
        "who" -> "AI search is not turned on for you by $org."
        "class" -> "This is ${display(cls)}; $org does not allow the available AI models for it."
        "policy" -> "$org does not allow an AI model for this."
        "budget" -> "$org's AI budget for this period is used up."
        "update_required" -> "Update Meeting Hub to use AI answers."
        "deadline" -> "AI answers are busy right now."
        "context", "memory", "unknown" -> "No allowed AI model can take a request this large."
        else -> "$org's AI settings could not be verified, so AI answers are off."
    }

    // Appends the keyword note to the sentence when there were keyword hits.
    fun withKeyword(sentence: String, hits: Boolean): String =
        if (hits) "$sentence Showing keyword matches." else sentence

    /**
     * The same words withKeyword appends after the sentence. withKeyword spells them out itself
     * rather than using this constant, so a wording change has to be made in both places or the
     * two will disagree.
     */
    const val keywordTail = "Showing keyword matches."

    // Shown when the phone has no on-device model at all.
    const val noModel = "The on-device model is not available on this phone."

    // Shown when the on-device model produced no text.
    const val noAnswerFromModel = "The on-device model gave no answer."

    // Shown when the AI history queue is full.
    const val queueFull =
        "Your AI history could not be saved. AI answers are paused until it can."

    // The chip text with the expected time rounded up to whole seconds, at least 1.
    fun chip(expectedMs: Long): String =
        "Answering on this phone, about ${maxOf(1L, (expectedMs + 999L) / 1000L)} s"

    // The class marker shown with its first letter capitalised, the rest left untouched.
    fun display(cls: String): String =
        cls.take(1).uppercase(Locale.ROOT) + cls.drop(1)
}
