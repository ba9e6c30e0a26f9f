/*
 * Downloads a chat file into the preview state, clearing error text on success and setting
 * localized text on failure.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState
import com.selbelor.meet.core.ChatFile
import com.selbelor.meet.core.getLocalizedDescription
import java.io.File
import java.util.concurrent.CancellationException

internal class ChatFileCardOpen(
  private val preview: MutableState<File?>,
  private val chat: ChatStore,
  private val file: ChatFile,
  private val error: MutableState<String>,
) {
  suspend fun execute() {
    try {
      preview.value = chat.download(file)
      error.value = ""
    } catch (error: CancellationException) {
      // Cancellation must propagate, so it is kept out of the generic handler.
      throw error
    } catch (error: Exception) {
      this.error.value = getLocalizedDescription(error)
    }
  }
}
