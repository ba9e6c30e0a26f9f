/*
 * Calls chat.startCall for this key, passing true as the second argument.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey

suspend fun startCallEnabledAgain(chat: ChatStore, key: ChatConvKey) = chat.startCall(key, true)
