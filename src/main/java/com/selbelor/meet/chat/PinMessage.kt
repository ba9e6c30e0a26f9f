package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage

/** Pin or unpin the message. */
suspend fun pinMessage(store: ChatStore, message: ChatMessage, key: ChatConvKey, unpinned: Boolean) =
    store.pin(message, key, unpinned)
