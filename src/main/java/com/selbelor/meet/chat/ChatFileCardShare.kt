/*
 * Downloads a chat file and shares the local copy as a one-item list; failures become localized
 * error text.
 */
package com.selbelor.meet.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selbelor.meet.core.ChatFile
import com.selbelor.meet.core.getLocalizedDescription
import java.util.concurrent.CancellationException

internal class ChatFileCardShare(
  private val chat: ChatStore,
  private val file: ChatFile,
  private val context: Context,
  private val error: MutableState<String>,
) {
  suspend fun execute() {
    try {
      val local = chat.download(file)
      // Error is cleared before presenting, so a failure in present still overwrites it below.
      error.value = ""
      ChatShare.present(context, listOf(local))
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      this.error.value = getLocalizedDescription(error)
    }
  }
}
