/*
 * Parses a reply reference from a map, returning null when the id is missing or empty; name and
 * text default to empty.
 */
package com.selbelor.meet.core

/** A cross-reference to a parent message. */
data class ChatReplyRef(
    val id: String,
    val name: String,
    val text: String,
) {
    companion object {
        fun from(value: Any?): ChatReplyRef? {
            val m = value as? Map<String, Any?> ?: return null
            val id = m.str("id")?.takeIf { it.isNotEmpty() } ?: return null
            return ChatReplyRef(id = id, name = m.str("name").orEmpty(), text = m.str("text").orEmpty())
        }
    }
}
