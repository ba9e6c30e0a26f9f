package com.selbelor.meet.chate2ee

// The AI status of one org.
sealed class OrgAIStatus {
    /**
     * The answers-possible state; it carries no sentence.
     */
    data object Available : OrgAIStatus()

    // No answers, with one plain sentence explaining why.
    data class Off(val sentence: String) : OrgAIStatus()
}
