package com.selbelor.meet.watch

import com.selbelor.meet.chat.ChatNotifyPreview
import com.selbelor.meet.chat.ChatStatusChoice
import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.send as sendMessage
import com.selbelor.meet.chat.setStatus as sendStatus
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatConversation
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.core.ChatStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/** Adapts the one [ChatStore] to the watch-shaped chat side — plain access.
 *  The store does the work; this class only picks the state out of [ChatStore] that the
 *  companion renders ([changes] fires whenever any of the fields read here changes) and routes
 *  verbs to the free ops (`send`, `setStatus`) and the pure helpers (`ChatNotifyPreview`,
 *  `ChatStatusChoice`). */
class ChatStoreWatchSource(val store: ChatStore) : WatchChatSource {

    /**
     * Fires on any of these store flows. A field read below whose flow is not listed here would
     * not refresh the companion.
     */
    override val changes: Flow<Unit> = merge(
        store.dmsFlow, store.dmLastFlow, store.dmUnreadFlow, store.channelsFlow,
        store.channelMsgsFlow, store.hiddenFlow, store.unreadFromFlow,
        store.myStatusFlow, store.namesFlow,
    ).map { }

    override val me: String get() = store.me

    override val myStatus: ChatStatus? get() = store.myStatus

    override val conversations: List<ChatConversation> get() = store.conversations

    override val note: String get() = store.note

    override fun previewsOff(key: ChatConvKey): Boolean = store.previewsOff(key)

    override fun displayName(principal: String): String = store.displayName(principal)

    override fun conversation(forCallRoom: String): ChatConvKey? = store.conversationForCallRoom(forCallRoom)

    override fun conversationTitle(key: ChatConvKey): String = store.conversationTitle(key)

    override fun messages(key: ChatConvKey): List<ChatMessage> = store.messages(key)

    override suspend fun loadHistory(key: ChatConvKey) {
        store.loadHistory(key)
    }

    /**
     * Returns the store's send result unchanged. The sound flag is passed straight through.
     */
    override suspend fun send(text: String, to: ChatConvKey, sound: Boolean): Boolean =
        store.sendMessage(text, to, sound = sound)

    override suspend fun setStatus(state: String, text: String) {
        store.sendStatus(state, text)
    }

    /**
     * Sender names in the preview go through the same displayName lookup the companion uses
     * elsewhere.
     */
    override fun previewText(m: ChatMessage): String =
        ChatNotifyPreview.text(m) { store.displayName(it) }

    /**
     * Null when no ChatStatusChoice has a rawValue equal to state. Otherwise that choice picks the
     * pair from current, which may be null.
     */
    override fun statusPick(state: String, current: ChatStatus?): Pair<String, String>? =
        ChatStatusChoice.entries.firstOrNull { it.rawValue == state }?.pick(current)
}
