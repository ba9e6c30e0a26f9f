/*
 * Turns an activity key into the label shown for it, through one stateless lookup.
 */
package com.selbelor.meet.chat

object ChatAIHistoryScreen {

    /**
     * Matching is exact and case-sensitive, so any other key, such as "Summary", returns "AI
     * search".
     */
    fun activity(key: String) =
        when (key) {
            "summary" -> "Summary"
            "notes" -> "Meeting notes"
            "assist" -> "Meeting assist"
            "catch_up" -> "Catch me up"
            "brief" -> "Brief"
            else -> "AI search"
        }
}
