/*
 * Parses a pinned anchor from a loosely typed map; a non-map gives null, a missing author becomes
 * empty and a missing time becomes 0.0.
 */
package com.selbelor.meet.core

/** A pinned message anchor. */
data class ChatPin(
    val by: String,
    val ts: Double,
) {
    companion object {
        fun from(value: Any?): ChatPin? {
            val m = value as? Map<String, Any?> ?: return null
            return ChatPin(
                by = m.str("by").orEmpty(),
                ts = chatNumber(m["ts"]) ?: 0.0,
            )
        }
    }
}
