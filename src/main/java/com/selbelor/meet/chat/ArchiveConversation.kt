/*
 * Archives the given conversation by delegating straight to chat.archive.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey

suspend fun archiveConversation(chat: ChatStore, key: ChatConvKey) = chat.archive(key)
