/*
 * Loads a conversation's files through loadChatFiles while the refreshing flag is raised; the
 * files, error and loaded states it receives are passed straight to that call.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatFile

internal class ChatFilesScreenLoad(
  private val refreshing: MutableState<Boolean>,
  private val chat: ChatStore,
  private val key: ChatConvKey,
  private val files: MutableState<List<ChatFile>>,
  private val error: MutableState<String>,
  private val loaded: MutableState<Boolean>,
) {
  suspend fun execute() {
    refreshing.value = true
    loadChatFiles(chat, key, files, error, loaded)
    refreshing.value = false
  }
}
