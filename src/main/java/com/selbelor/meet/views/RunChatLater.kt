package com.selbelor.meet.views

import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.runLater

/**
 * Suspends the caller until chat.runLater() completes.
 */
suspend fun runChatLater(chat: ChatStore) {
    chat.runLater()
}
