package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage

/** React to the message with an emoji chosen from the message menu. */
suspend fun reactFromMenu(store: ChatStore, message: ChatMessage, key: ChatConvKey, emoji: String) =
    store.react(message, key, emoji)
