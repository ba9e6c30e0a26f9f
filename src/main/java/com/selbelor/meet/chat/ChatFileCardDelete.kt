/*
 * Deletes a chat file from a conversation, turning any failure except cancellation into localized
 * text in the shared error state.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatFile
import com.selbelor.meet.core.getLocalizedDescription
import java.util.concurrent.CancellationException

internal class ChatFileCardDelete(
  private val chat: ChatStore,
  private val file: ChatFile,
  private val key: ChatConvKey,
  private val error: MutableState<String>,
) {
  suspend fun execute() {
    try {
      chat.deleteFile(file, key)
    } catch (error: CancellationException) {
      // Rethrown so coroutine cancellation still propagates instead of showing as an error.
      throw error
    } catch (error: Exception) {
      this.error.value = getLocalizedDescription(error)
    }
  }
}
