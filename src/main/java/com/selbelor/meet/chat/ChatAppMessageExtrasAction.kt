package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage

/**
 * Passes the given answer for the message to the ChatStore workflow.
 */
suspend fun chatAppMessageExtrasAction(
  chatStore: ChatStore,
  answer: String,
  message: ChatMessage,
  key: ChatConvKey,
) {
  // Exceptions from answerWorkflow reach the caller; nothing is caught here.
  chatStore.answerWorkflow(answer, message, key)
}
