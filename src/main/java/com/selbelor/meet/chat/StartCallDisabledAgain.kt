/*
 * Calls chat.startCall for this key, passing false as the second argument.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey

suspend fun startCallDisabledAgain(chat: ChatStore, key: ChatConvKey) = chat.startCall(key, false)
