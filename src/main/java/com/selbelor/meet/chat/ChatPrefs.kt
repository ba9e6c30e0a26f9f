package com.selbelor.meet.chat

import com.selbelor.meet.core.chatNumber
import kotlinx.serialization.Serializable

// MARK: - Preferences document

@Serializable
data class ChatPrefs(
    var rev: Int = 0,
    var notify: Map<String, ChatNotifyLevel> = emptyMap(),
    var sections: List<ChatSection> = emptyList(),
    var channelDefault: ChatNotifyLevel = ChatNotifyLevel.all,
) {
    /**
     * Merges a notify delta: a value that parses as a level sets the entry, anything else
     * (including a `null` tombstone) removes it.
     */
    fun apply(notifyPatch: Map<String, Any?>) {
        val map = notify.toMutableMap()
        for ((key, value) in notifyPatch) {
            val level = (value as? String)?.let { ChatNotifyLevel.of(it) }
            if (level != null) map[key] = level else map.remove(key)
        }
        notify = map
    }

    companion object {
        fun from(value: Any?): ChatPrefs? {
            val m = value as? Map<*, *> ?: return null
            // A missing or non-numeric rev rejects the whole document, while every other field
            // falls back to a default.
            val rev = chatNumber(m["rev"]) ?: return null
            val prefs = ChatPrefs(rev = rev.toInt())

            val notify = mutableMapOf<String, ChatNotifyLevel>()
            (m["notify"] as? Map<*, *> ?: emptyMap<Any, Any>()).forEach { (k, v) ->
                val key = k as? String ?: return@forEach
                // Unknown levels and non-string values are skipped here rather than failing the
                // parse.
                val level = (v as? String)?.let { ChatNotifyLevel.of(it) } ?: return@forEach
                // drop entries with malformed keys
                if (ChatNotifyRules.validKey(key)) notify[key] = level
            }
            prefs.notify = notify
            prefs.sections = (m["sections"] as? List<*> ?: emptyList<Any>())
                .mapNotNull { ChatSection.from(it) }
            // Only the mentions raw value selects mentions; a missing or unknown value gives all.
            prefs.channelDefault =
                if ((m["channel_default"] as? String) == ChatNotifyLevel.mentions.rawValue)
                    ChatNotifyLevel.mentions
                else ChatNotifyLevel.all
            return prefs
        }

        /**
         * Build the delta for setting [key]'s level. A level that merely matches what the key
         * would inherit with no overrides emits a `null` (tombstone) so the entry is removed;
         * a genuine level emits the wire raw.
         */
        fun notifyPatch(
            key: String,
            level: ChatNotifyLevel,
            isChannel: Boolean,
            channelDefault: ChatNotifyLevel,
        ): Map<String, Any?> {
            // Inheritance is checked against empty overrides, so other stored entries never affect
            // whether a tombstone is sent.
            if (level == ChatNotifyRules.level(key, emptyMap(), isChannel, channelDefault)) {
                return mapOf(key to null)
            }
            return mapOf(key to level.rawValue)
        }

        /**
         * Maps a set of muted keys to `off` notify entries, sorted, skipping invalid keys and
         * capped at 5000 entries.
         */
        fun migrationPatch(muted: Set<String>): Map<String, Any?> {
            // Filtering before take makes the cap count only valid keys. With 6000 muted keys, 500
            // of them invalid, the first 5000 valid keys in sorted order are kept, in that order.
            val map = LinkedHashMap<String, Any?>()
            muted
                .sorted()
                .filter { ChatNotifyRules.validKey(it) }
                .take(5000)
                .forEach { map[it] = ChatNotifyLevel.off.rawValue }
            return map
        }
    }
}
