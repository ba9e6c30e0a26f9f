/*
 * Builds a serializable organization from a loosely typed map, rejecting input that is not a map
 * or lacks a non-empty id.
 */
package com.selbelor.meet.core

import kotlinx.serialization.Serializable

/** An organization with its display label. */
@Serializable
data class ChatOrg(
    val id: String,
    val label: String,
) {
    companion object {
        fun from(value: Any?): ChatOrg? {
            val m = value as? Map<*, *> ?: return null
            val id = m.str("id")
            if (id.isNullOrEmpty()) return null
            // A missing label falls back to the id.
            return ChatOrg(id = id, label = m.str("label") ?: id)
        }
    }
}
