package com.selbelor.meet.chat

/// Pure notification rules, testable without any state.
object ChatNotifyRules {
    /// Whether a message may alert, given the conversation's notification level. With `mentions`, only a
    /// mention, a reply to me or a call alerts.
    fun alerts(level: ChatNotifyLevel, mention: Boolean, replyToMe: Boolean = false, call: Boolean = false): Boolean =
        when (level) { ChatNotifyLevel.off -> false; ChatNotifyLevel.mentions -> mention || replyToMe || call;
            ChatNotifyLevel.all -> true }

    /// The badge count for a conversation. `ChatNotifyLevel.off` conversations never show one.
    fun badge(level: ChatNotifyLevel, unread: Int, mentions: Int): Int =
        when (level) { ChatNotifyLevel.off -> 0; ChatNotifyLevel.mentions -> mentions; ChatNotifyLevel.all -> unread }

    /// Whether the row is shown bold: it has unread messages and is not turned off.
    fun bold(level: ChatNotifyLevel, unread: Int): Boolean = level != ChatNotifyLevel.off && unread > 0

    /// Whether the row's count is shown at all.
    fun showsCount(level: ChatNotifyLevel): Boolean = level == ChatNotifyLevel.all

    /// Alert sound for the conversation. `off` never rings; `mentions` rings like `all`.
    fun ringsAloud(level: ChatNotifyLevel): Boolean = level != ChatNotifyLevel.off

    /// Max stored entries.
    const val maxKeys = 5000

    /// A stored key is exactly `dm:<id>` / `channel:<id>` / `room:<id>` / `meeting:<id>`, at most 200 code
    /// points long, with a non-empty id free of whitespace and control characters.
    fun validKey(key: String): Boolean {
        // The limit is counted in code points, so a surrogate pair counts once. For example, 200
        // emoji pass even though the string is 400 chars.
        if (key.codePointCount(0, key.length) > 200) return false
        for (prefix in listOf("dm:", "channel:", "room:", "meeting:")) {
            if (key.startsWith(prefix)) {
                val id = key.substring(prefix.length)
                // A bare prefix like `dm:` is rejected.
                if (id.isEmpty()) return false
                var i = 0
                while (i < id.length) {
                    val cp = id.codePointAt(i)
                    if (chatIsSpaceOrControl(cp)) return false
                    // Advance by the code point's width so a surrogate pair is checked as one
                    // character.
                    i += Character.charCount(cp)
                }
                return true
            }
        }
        return false
    }

    /// The effective notification level for a conversation `key`. A per-conversation entry always wins.
    /// Otherwise channels follow a `mentions` channel default; everything else defaults to `all`.
    fun level(key: String, notify: Map<String, ChatNotifyLevel>, isChannel: Boolean, channelDefault: ChatNotifyLevel): ChatNotifyLevel {
        // An explicit entry wins even when it is `all` and the channel default is `mentions`.
        notify[key]?.let { return it }
        // A channel default of `off` is not applied here. Only `mentions` changes the fallback.
        if (isChannel && channelDefault == ChatNotifyLevel.mentions) return ChatNotifyLevel.mentions
        return ChatNotifyLevel.all
    }
}
