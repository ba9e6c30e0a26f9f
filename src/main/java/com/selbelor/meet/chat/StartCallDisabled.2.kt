package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey

private suspend fun startCallDisabled(chat: ChatStore, key: ChatConvKey) {
    // Same call as startCallEnabled except this passes false.
    chat.startCall(key, false)
}
