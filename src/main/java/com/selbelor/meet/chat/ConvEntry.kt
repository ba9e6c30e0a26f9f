package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatMessage

/** One row in the rendered transcript — a day label, a message, an upload, or a marker row. */
sealed class ConvEntry(val id: String) {
    /**
     * Keyed by of, not ts, so two day rows with the same of share an id.
     */
    class Day(
        val ts: Double,
        of: String,
    ) : ConvEntry("day:$of")

    /**
     * The id is the message id unprefixed. Day and upload ids carry their own prefixes.
     */
    class Msg(
        val index: Int,
        val m: ChatMessage,
    ) : ConvEntry(m.id)

    class Upload(
        val u: ChatUpload,
    ) : ConvEntry("upload:${u.id}")

    object Progress : ConvEntry("progress")

    object Empty : ConvEntry("empty")

    object Bottom : ConvEntry("bottom")
}
