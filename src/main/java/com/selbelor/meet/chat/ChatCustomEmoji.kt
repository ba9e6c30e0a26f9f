package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatOrg
import com.selbelor.meet.core.chatNumber
import kotlin.text.Regex

/**
 * A custom emoji: a name, the 64-hex-digit hash of its image, the owning org's label, who added it and
 * when. In text a `:name:` token stands for it.
 */
data class ChatCustomEmoji(val name: String, val hash: String, val orgLabel: String, val by: String, val ts: Double) {
    /** The emoji's identity: its name. */
    val id: String get() = name

    val token: String get() = ":$name:"

    companion object {
        /**
         * Lowercase hex only; an uppercase hash is rejected.
         */
        private val hashPattern = Regex("^[0-9a-f]{64}$")

        /** Parse one emoji from a `{name,hash,org,by,ts}` map; null when the name or hash is missing or invalid. */
        fun from(value: Any?): ChatCustomEmoji? {
            val obj = value as? Map<*, *> ?: return null
            val name = obj["name"] as? String
            if (name == null || !ChatEmojiText.validName(name)) return null
            val hash = obj["hash"] as? String ?: return null
            if (!hashPattern.matches(hash)) return null
            // A missing or unreadable org does not reject the emoji; its label becomes empty.
            val org = ChatOrg.from(obj["org"])
            // Only name and hash are required; `by` defaults to empty and `ts` to 0.0.
            return ChatCustomEmoji(
                name = name,
                hash = hash,
                orgLabel = org?.label ?: "",
                by = (obj["by"] as? String) ?: "",
                ts = chatNumber(obj["ts"]) ?: 0.0,
            )
        }
    }
}
