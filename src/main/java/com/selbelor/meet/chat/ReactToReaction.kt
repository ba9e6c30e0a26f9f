package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage

/** React to the message with one of its shown reaction emojis. */
suspend fun reactToReaction(store: ChatStore, message: ChatMessage, key: ChatConvKey, emoji: String) =
    store.react(message, key, emoji)
