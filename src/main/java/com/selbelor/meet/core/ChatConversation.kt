package com.selbelor.meet.core

/** One row of the chat list: a direct message, a group or a channel, with its unread counts. */
data class ChatConversation(
    val key: ChatConvKey,
    val kind: Kind,
    val title: String,
    /** Member principals, you included. */
    val members: List<String>,
    /** Only meaningful for channels. */
    val isPrivate: Boolean,
    /** Epoch seconds of the latest activity; 0 when there is none. */
    val lastTS: Double,
    val unread: Long,
    val mentions: Long,
    /** The latest message, when one is loaded. */
    val last: ChatMessage?,
) {
    enum class Kind { person, group, channel }

    /** The key's stored form, as used by pinned lists and sections. */
    val id: String get() = key.id
}
