package com.selbelor.meet.core

import com.selbelor.meet.notify.NotifyText

/** The words around text messages (SMS). */
object SmsWords {
    /** A single text holds 160 characters; longer ones are split, up to 1600 in all. */
    const val single = 160
    const val limit = 1600

    /** Characters in [text], counted as Unicode code points. */
    fun length(text: String): Int = text.codePointCount(0, text.length)

    /** Something to send, once trimmed, and no longer than [limit]. */
    fun sendable(text: String): Boolean = text.isNotBlank() && length(text.trim()) <= limit

    /** The composer counter: "150 of 160", then "200 of 1600" once one text is not enough. */
    fun counter(text: String): String {
        val count = length(text)
        return "$count of ${if (count > single) limit else single}"
    }

    /** The inbox line for a thread: the last text on one line, "You: " before your own. */
    fun preview(thread: SmsThread): String {
        val text = thread.lastText.trim().replace(Regex("\\s+"), " ")
        // An empty text with a time is a media-only message; a thread with no message shows nothing.
        if (text.isEmpty()) return if (thread.lastTS > 0) "Attachment" else ""
        return if (thread.lastDir == "out") "You: $text" else text
    }

    /** The label under a failed text, with the carrier's reason when there is one. */
    fun notSent(message: SmsMessage): String =
        if (message.error.isEmpty()) "Not sent" else "Not sent: ${message.error}"

    /** A text notification from [number]; [preview] null means previews are off. */
    fun notification(number: String, preview: String?): NotifyText =
        NotifyText(title = SmsNumber.format(number), subtitle = "Text message", body = preview ?: "Sent you a text message")
}
