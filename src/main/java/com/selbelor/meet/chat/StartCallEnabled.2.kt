package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey

private suspend fun startCallEnabled(chat: ChatStore, key: ChatConvKey) {
    // Same call as startCallDisabled except this passes true.
    chat.startCall(key, true)
}
