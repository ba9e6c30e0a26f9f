/*
 * Serializable record of a saved chat message.
 */
package com.selbelor.meet.core

import kotlinx.serialization.Serializable

/** A saved message. */
@Serializable
data class ChatSavedItem(
    var conv: String, var message: String, var fromName: String, var text: String,
    var ts: Double, var saved: Double,
) {
    /**
     * Conversation and message joined by a pipe, e.g. "c1|m9".
     */
    val id: String get() = "$conv|$message"
}
