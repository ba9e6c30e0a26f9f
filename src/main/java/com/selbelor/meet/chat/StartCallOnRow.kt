/*
 * Starts a call on a conversation's key with the flag set to true.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConversation

private suspend fun ChatStore.startCallOnRow(c: ChatConversation) = startCall(c.key, true)
