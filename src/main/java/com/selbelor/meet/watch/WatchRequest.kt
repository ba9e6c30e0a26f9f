/*
 * Builds the requests the watch sends as one serializable record; each companion factory sets v to
 * 1, names the action in op, and fills only the fields that action carries, leaving the others
 * null.
 */
package com.selbelor.meet.watch

import kotlinx.serialization.Serializable

@Serializable
internal data class WatchRequest(
    val v: Int? = null,
    val op: String,
    val chat: String? = null,
    val text: String? = null,
    val status: String? = null,
    val on: Boolean? = null,
    val id: String? = null,
) {
    companion object {
        /**
         * leave takes no arguments, so one shared value serves every leave request.
         */
        val leave = WatchRequest(v = 1, op = "leave")

        fun open(chat: String) = WatchRequest(v = 1, op = "open", chat = chat)
        fun send(chat: String, text: String) = WatchRequest(v = 1, op = "send", chat = chat, text = text)
        fun status(s: String) = WatchRequest(v = 1, op = "status", status = s)
        fun mute(on: Boolean) = WatchRequest(v = 1, op = "mute", on = on)
        fun answer(id: String) = WatchRequest(v = 1, op = "answer", id = id)
        fun decline(id: String) = WatchRequest(v = 1, op = "decline", id = id)
    }
}
