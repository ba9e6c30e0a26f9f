/*
 * Serializable activity entry carrying a kind, text, timestamp, read flag and optional
 * conversation, message, thread or room references; its kind also selects a symbol name.
 */
package com.selbelor.meet.core

import kotlinx.serialization.Serializable

@Serializable
data class ChatActivity(
    var id: String,
    var kind: Kind,
    var title: String,
    var detail: String,
    var ts: Double,
    var conv: String? = null,
    var message: String? = null,
    var thread: String? = null,
    var room: String? = null,
    var read: Boolean,
) {
    @Serializable
    enum class Kind { mention, reply, reaction, missedCall, invitation, meeting, reminder }

    /**
     * Getter-only with no backing field, so it is left out of serialization; the when covers all
     * seven kinds.
     */
    val symbol: String get() = when (kind) {
        Kind.mention -> "at"
        Kind.reply -> "arrowshape.turn.up.left"
        Kind.reaction -> "face.smiling"
        Kind.missedCall -> "phone.arrow.down.left"
        Kind.invitation -> "envelope"
        Kind.meeting -> "calendar"
        Kind.reminder -> "alarm"
    }
}
