package com.selbelor.meet.chat

import com.selbelor.meet.chate2ee.ChatConversationApp
import com.selbelor.meet.core.ChatConvKey

/**
 * Returns only after the app has been added, then closes the sheet.
 */
suspend fun chatAddAppSheetAction(
  chatStore: ChatStore,
  app: ChatConversationApp,
  key: ChatConvKey,
  dismiss: () -> Unit,
) {
  chatStore.addApp(app, key)
  // If addApp throws, dismiss is skipped and the sheet stays open.
  dismiss()
}
