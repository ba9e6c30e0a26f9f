/*
 * Parses a search result from a map, returning null when no id or conversation target exists.
 */
package com.selbelor.meet.core

/** A single search result. */
data class ChatSearchHit(
    val id: String, val key: ChatConvKey, val fromName: String, val ts: Double,
    val excerpt: String, val thread: String?,
) {
    companion object {
        fun from(d: Map<String, Any?>): ChatSearchHit? {
            val id = str(d, "id") ?: return null
            val channel = str(d, "channel")
            val otherId = str(d, "with")
            val scope = str(d, "scope")
            // Scope "channel" plus a channel gives a channel key; otherwise "with" is required for
            // a DM key.
            val key = if (scope == "channel" && channel != null) ChatConvKey.channel(channel) else ChatConvKey.dm(otherId ?: return null)
            // Absent sender, excerpt or timestamp fall back to empty or 0.0.
            return ChatSearchHit(id, key, str(d, "from_name") ?: "", chatNumber(d["ts"]) ?: 0.0,
                str(d, "excerpt") ?: "", str(d, "thread"))
        }
    }
}
