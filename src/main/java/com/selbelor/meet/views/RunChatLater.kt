package com.selbelor.meet.views

import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.runLater

/**
 * Suspends the caller until runLater(chat) completes.
 */
private suspend fun runChatLater(chat: ChatStore) {
    runLater(chat)
}
