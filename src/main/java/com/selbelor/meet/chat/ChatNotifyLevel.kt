package com.selbelor.meet.chat

import kotlinx.serialization.Serializable

/// Per-conversation notification level: `all` gets everything, `mentions` only alerts when you are
/// named or replied to, `off` silences the conversation entirely.
@Serializable
enum class ChatNotifyLevel {
    /**
     * Case names are the raw values. Renaming one changes what is written and makes `of` return
     * null for strings stored before.
     */
    all, mentions, off;

    /// The raw value (stable for the wire and the bag, both directions).
    val rawValue: String get() = name

    val id: String get() = rawValue

    /// Compact labels for the menus.
    val title: String get() = when (this) {
        all -> "All messages"
        mentions -> "Mentions only"
        off -> "Off"
    }

    companion object {
        /// Init by raw value; null for an unknown level.
        fun of(rawValue: String): ChatNotifyLevel? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
