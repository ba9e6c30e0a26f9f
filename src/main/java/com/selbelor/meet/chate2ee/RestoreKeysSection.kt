package com.selbelor.meet.chate2ee

import androidx.compose.runtime.MutableState

import com.selbelor.meet.chat.ChatStore

/** Send message keys to the conversation's members; the result line reads the count back. */
suspend fun sendRestoreKeys(
    service: ChatE2EEService,
    bundle: ChatBundle,
    chat: ChatStore,
    label: String,
    resultState: MutableState<String>,
    sendingState: MutableState<Boolean>,
) {
    val sent = service.restoreSend(bundle, chat.memberCids())
    resultState.value =
        when {
            // A null result is a failed send and zero means nothing to send, so the two get
            // different lines.
            sent == null -> ChatE2EEWords.restoreFailed
            sent == 0 -> ChatE2EEWords.restoreNone
            else -> ChatE2EEWords.restoreSent(sent, label)
        }
    // This is cleared only after the result line is set, on every path.
    sendingState.value = false
}
