package com.selbelor.meet.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/** Clears `openConv` when the conversation screen leaves, if it still points at [conv]. */
@Composable
internal fun ChatConversationDisposable(chat: ChatStore, conv: String) {
    DisposableEffect(conv) {
        onDispose {
            // Clears only on a match, so a conversation opened since is kept.
            if (chat.openConv == conv) chat.openConv = null
        }
    }
}
