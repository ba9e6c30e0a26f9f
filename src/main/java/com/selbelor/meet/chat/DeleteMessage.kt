package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage

/** Delete the message. */
suspend fun deleteMessage(store: ChatStore, message: ChatMessage, key: ChatConvKey) =
    store.delete(message, key)
