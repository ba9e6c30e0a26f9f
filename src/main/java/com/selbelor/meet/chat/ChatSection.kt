/*
 * Holds one chat section's ID, name and conversation keys. from builds it from a loosely typed
 * map, and json turns it back into a plain map.
 */
package com.selbelor.meet.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatSection(
    var id: String,
    var name: String,
    var convs: List<String>,
) {
    companion object {
        fun from(value: Any?): ChatSection? {
            val dict = value as? Map<*, *> ?: return null
            val id = dict["id"] as? String ?: return null
            if (!com.selbelor.meet.chat.ChatSectionRules.validID(id)) return null
            val name = dict["name"] as? String ?: return null
            // The cleaned name is only checked, not kept, so the stored name keeps its original
            // spacing.
            com.selbelor.meet.chat.ChatSectionRules.cleanName(name) ?: return null
            val rawList = dict["convs"] as? List<*>
            // A convs list with any non-string item yields no conversations, and so does a missing
            // list.
            val rawConvs = rawList
                ?.takeIf { it.all { item -> item is String } }
                ?.map { it as String }
                .orEmpty()
            val convs = rawConvs.filter { com.selbelor.meet.chat.ChatNotifyRules.validKey(it) }
            return ChatSection(id = id, name = name, convs = convs)
        }
    }

    val json: Map<String, Any?>
        get() = mapOf("id" to id, "name" to name, "convs" to convs)
}
