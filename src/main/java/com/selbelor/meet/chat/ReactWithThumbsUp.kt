package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage

/** React to the message with 👍. */
suspend fun reactWithThumbsUp(store: ChatStore, message: ChatMessage, key: ChatConvKey) =
    store.react(message, key, "👍")
