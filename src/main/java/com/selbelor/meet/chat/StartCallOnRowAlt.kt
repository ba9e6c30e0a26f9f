/*
 * Starts a call on a conversation's key, passing false as the flag.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConversation

private suspend fun ChatStore.startCallOnRowAlt(c: ChatConversation) = startCall(c.key, false)
