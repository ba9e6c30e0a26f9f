package com.selbelor.meet.chat

import com.selbelor.meet.chate2ee.ChatReaderInfo
import com.selbelor.meet.core.ChatConvKey

/**
 * Only close the sheet after the removal has completed.
 */
suspend fun chatReaderSheetAction(
  chatStore: ChatStore,
  reader: ChatReaderInfo,
  key: ChatConvKey,
  dismiss: () -> Unit,
) {
  chatStore.removeApp(reader, key)
  // Skipped when removeApp throws, leaving the sheet open on failure.
  dismiss()
}
