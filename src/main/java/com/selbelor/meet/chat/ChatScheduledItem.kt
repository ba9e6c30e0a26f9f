/*
 * Holds a chat message queued to send later, as a serializable record with its text, mentions, due
 * and created times, and a pending or review state.
 */
package com.selbelor.meet.chat

import kotlinx.serialization.Serializable

// --------------------------------------------------------------------------
// Scheduled-send types.
// --------------------------------------------------------------------------

@Serializable data class ChatScheduledItem(
    var id: String,
    var conv: String,
    var thread: String? = null,
    var text: String,
    var mentions: List<String>,
    var due: Double,
    var created: Double,
    var state: State,
    var reason: String
) {
    @Serializable enum class State {
        pending, review;

        /**
         * rawValue is the constant's declared name, "pending" or "review", so renaming a constant
         * changes this string.
         */
        val rawValue: String get() = name
    }
}
