/*
 * Joins the room that callRoom derives from a conversation's key, passing false.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConversation

private suspend fun ChatStore.joinConversationRoom(c: ChatConversation) = joinRoom(callRoom(c.key), false)
