/*
 * Archives a conversation by passing its key to the chat store.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey

private suspend fun archiveChannel(chat: ChatStore, key: ChatConvKey) = chat.archive(key)
