/*
 * Turns a loosely typed map into a mutable channel record, filling defaults for any missing field.
 * Nested links, log entries and the bridged-DM block go through their own from() factories, and
 * entries those factories reject are dropped without failing the channel.
 */
package com.selbelor.meet.core

import com.selbelor.meet.chate2ee.ChatLogEntry

/** One Chat channel. `last` falls back to `created` when absent. */
data class ChatChannel(
    val id: String,
    var kind: String,
    var name: String,
    var topic: String,
    var createdBy: String,
    var members: List<String>,
    var created: Double,
    var archived: Double?,
    var last: Double,
    var unread: Long,
    var mentions: Long,
    var links: List<ChatBridgeLink>,
    var e2ee: Boolean,
    var bridgeable: Boolean,
    var log: List<ChatLogEntry>,
    var bridgedDM: ChatBridgedDM?
) {
    val isGroup: Boolean get() = kind == "group"
    /**
     * Recomputed on every read, so changes to the mutable links list show up here.
     */
    val activeLinks: List<ChatBridgeLink> get() = links.filter { it.isActive }
    companion object {
        fun from(value: Any?): ChatChannel? {
            val m = value as? Map<*, *> ?: return null
            val id = str(m, "id")
            // Channels with no id or an empty id are rejected, since the links and the bridged-DM
            // block are given this id.
            if (id.isNullOrEmpty()) return null
            // Read first so that last can fall back to it: created 5.0 with no last gives last
            // 5.0.
            val created = chatNumber(m["created"]) ?: 0.0
            // bridgedDM stays null unless the id is "bdm:" followed by 16 lowercase hex
            // characters.
            return ChatChannel(
                id = id,
                kind = str(m, "kind") ?: "public",
                name = str(m, "name") ?: "",
                topic = str(m, "topic") ?: "",
                createdBy = str(m, "created_by") ?: "",
                members = strings(m, "members") ?: emptyList(),
                created = created,
                archived = chatNumber(m["archived"]),
                last = chatNumber(m["last"]) ?: created,
                unread = chatInt(m["unread"], Int.MAX_VALUE.toLong()) ?: 0,
                mentions = chatInt(m["mentions"], Int.MAX_VALUE.toLong()) ?: 0,
                links = (m["links"] as? List<*> ?: emptyList<Any?>()).mapNotNull { ChatBridgeLink.from(it, id) },
                e2ee = bool(m, "e2ee") ?: false,
                bridgeable = bool(m, "bridgeable") ?: false,
                log = (m["log"] as? List<*> ?: emptyList<Any?>()).mapNotNull { ChatLogEntry.from(it) },
                bridgedDM = ChatBridgedDM.from(m["bdm"], id)
            )
        }
    }
}
