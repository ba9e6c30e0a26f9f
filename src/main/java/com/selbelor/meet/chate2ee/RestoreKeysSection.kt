package com.selbelor.meet.chate2ee

import com.selbelor.meet.chat.ChatStore

/** Send message keys to the conversation's members; the result line reads the count back. */
suspend fun restoreBundle(
    service: ChatE2EEService,
    bundle: ChatBundle,
    chat: ChatStore,
    label: String,
    setSent: (String) -> Unit,
    setSending: (Boolean) -> Unit,
) {
    val sent = service.restoreSend(bundle, chat.memberCids())
    setSent(
        when {
            // A null result is a failed send and zero means nothing to send, so the two get
            // different lines.
            sent == null -> ChatE2EEWords.restoreFailed
            sent == 0 -> ChatE2EEWords.restoreNone
            else -> ChatE2EEWords.restoreSent(sent, label)
        })
    // This is cleared only after the result line is set, on every path.
    setSending(false)
}
