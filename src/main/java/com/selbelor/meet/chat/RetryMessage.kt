package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage

/** Retry sending the message. */
suspend fun retryMessage(store: ChatStore, message: ChatMessage, key: ChatConvKey) =
    store.retry(message, key)
