package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey

/**
 * Same as startCallEnabled but passes false as startCall's third argument.
 * Same call as startCallEnabled except this passes false.
 */
suspend fun startCallDisabled(chat: ChatStore, key: ChatConvKey) = chat.startCall(key, false)
