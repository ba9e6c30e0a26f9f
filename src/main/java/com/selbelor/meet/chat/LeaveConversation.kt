/*
 * Leaves the given conversation by delegating straight to chat.leave.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey

suspend fun leaveConversation(chat: ChatStore, key: ChatConvKey) = chat.leave(key)
