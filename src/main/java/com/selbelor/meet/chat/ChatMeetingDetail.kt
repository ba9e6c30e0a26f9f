/*
 * Maps a meeting response code to a readable label; matching is exact, and any other code gives
 * "No answer yet".
 */
package com.selbelor.meet.chat

object ChatMeetingDetail {
    /** Readable label for a meeting response. */
    fun words(response: String): String =
        when (response) {
            "accept" -> "Accepted"
            "tentative" -> "Tentative"
            "decline" -> "Declined"
            else -> "No answer yet"
        }
}
