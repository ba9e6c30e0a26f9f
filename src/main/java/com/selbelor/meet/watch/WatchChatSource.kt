/*
 * Declares the chat operations the watch side relies on: reading conversations and messages,
 * sending, and setting status. changes is a Flow<Unit>, so it carries no data and collectors must
 * re-read the properties.
 */
package com.selbelor.meet.watch

import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatConversation
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.core.ChatStatus
import kotlinx.coroutines.flow.Flow

interface WatchChatSource {
    val me: String?

    val note: String

    val conversations: List<ChatConversation>

    val myStatus: ChatStatus?

    suspend fun loadHistory(key: ChatConvKey)

    suspend fun setStatus(state: String, text: String)

    suspend fun send(text: String, to: ChatConvKey, sound: Boolean): Boolean

    val changes: Flow<Unit>

    fun displayName(principal: String): String

    /**
     * The result is nullable, so a call room may map to no conversation.
     */
    fun conversation(forCallRoom: String): ChatConvKey?

    fun conversationTitle(key: ChatConvKey): String

    fun messages(key: ChatConvKey): List<ChatMessage>

    fun previewText(m: ChatMessage): String

    fun previewsOff(key: ChatConvKey): Boolean

    fun statusPick(state: String, current: ChatStatus?): Pair<String, String>?
}
