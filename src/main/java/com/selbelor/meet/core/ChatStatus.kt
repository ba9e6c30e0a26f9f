/*
 * Parses a loosely typed map into a chat status and answers expiry and label questions against the
 * fixed state table; until is compared directly with millisecond clock readings.
 */
package com.selbelor.meet.core

import kotlinx.serialization.Serializable

@Serializable
data class ChatStatus(
    val state: String,
    val text: String,
    val until: Double? = null,
) {
    companion object {
        val states = listOf(
            "available" to "Available",
            "busy" to "Busy",
            "dnd" to "Do not disturb",
            "away" to "Away",
        )

        fun from(value: Any?): ChatStatus? {
            @Suppress("UNCHECKED_CAST")
            val m = value as? Map<String, Any?> ?: return null
            val state = str(m, "state").orEmpty()
            val text = str(m, "text").orEmpty()
            // A map with only one of the two keys still yields a status, the missing one as an
            // empty string.
            if (state.isEmpty() && text.isEmpty()) return null
            return ChatStatus(state, text, chatNumber(m["until"]))
        }
    }

    val untilMillis: Long? get() = until?.toLong()

    fun expired(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // A status without an until time never expires.
        val i = until ?: return false
        return i <= nowMillis
    }

    val words: String
        get() = states.firstOrNull { it.first == state }?.second ?: ""
}
