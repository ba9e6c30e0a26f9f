/*
 * Renders one pinned-message row by passing the store, conversation key and jump callback to
 * PinnedRow, then draws a divider below it.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.views.FormDivider

/**
 * One pinned-message row in ChatPinnedSheet's list, followed by a [FormDivider].
 */
internal class ChatPinnedItem(
    private val items: List<ChatMessage>,
    private val chat: ChatStore,
    private val key: ChatConvKey,
    private val jump: (ChatMessage) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must be within items, or this throws.
        val p = items[index]
        PinnedRow(chat, key, p, jump)
        FormDivider()
    }
}
