package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey

/**
 * Passes true as startCall's third argument; the Disabled variants pass false.
 * Same call as startCallDisabled except this passes true.
 */
suspend fun startCallEnabled(chat: ChatStore, key: ChatConvKey) = chat.startCall(key, true)
