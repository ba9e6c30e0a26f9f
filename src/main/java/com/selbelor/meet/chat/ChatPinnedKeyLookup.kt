package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatMessage

/** Per-item key for the pinned-message list: applies [key] to the item at the index. */
internal class ChatPinnedKeyLookup(
    private val key: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>,
) : (Int) -> Any? {
    /**
     * `i` must be a valid index into `items`, or this throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
