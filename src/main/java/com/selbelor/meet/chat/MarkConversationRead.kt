/*
 * Marks a conversation as read in the store, using only its key.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConversation

private suspend fun ChatStore.markConversationRead(c: ChatConversation) = markRead(c.key)
