package com.selbelor.meet.chat

import androidx.compose.runtime.DisposableEffectResult

import com.selbelor.meet.core.ChatConvKey

// Clears the open conversation marker if it still points at this conversation.
private class OpenConvDisposable(
    private val chat: ChatStore,
    private val key: ChatConvKey,
) : DisposableEffectResult {
    override fun dispose() {
        // The equality check leaves alone a marker another conversation has since set.
        if (chat.openConv == key.id) chat.openConv = null
    }
}
