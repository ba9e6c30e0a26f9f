package com.selbelor.meet.core

import com.selbelor.meet.chat.ChatRingPolicy
import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.notify.NotifyPreview

/** Room identity for call notifications, read from the current chat store. */
object NotifyCallRooms {
    /** Conversation title, conversation kind, and any matched meeting's user-set title. */
    fun describe(room: String): Triple<String, String, String> {
        // With no chat store, the room is untitled and of kind "room".
        val store = ChatStore.current ?: return Triple("", "room", "")
        val key = store.conversationForCallRoom(room)
        val kind = when {
            key == null -> "room"
            key.scope == ChatConvKey.Scope.dm -> "dm"
            // A channel that is missing from channels, or is not a group, counts as "channel".
            store.channels[key.target]?.isGroup == true -> "group"
            else -> "channel"
        }
        // Empty when the room maps to no conversation.
        val title = key?.let { NotifyPreview.clean(store.conversationTitle(it)) }.orEmpty()
        // The first meeting for this room wins. This is empty when there is none or it has no
        // title.
        val meeting = store.meetings.firstOrNull { it.room == room }?.title.orEmpty()
        return Triple(title, kind, meeting)
    }

    /** Per-conversation ``ChatRingPolicy`` read for a call room id. */
    fun quiet(room: String): Boolean = ChatRingPolicy.quiet(room)
}
