/*
 * Renders one lazy-list row by index by passing the conversation at that index and the row actions
 * to the shared row composable, with item placement animation. The index must be within items.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selbelor.meet.core.ChatConversation

private class ChatConversationItem(
    private val items: List<ChatConversation>,
    private val actions: ChatListRowActions,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val conversation = items[index]
        ChatListConversationItem(conversation, actions, with(scope) { Modifier.animateItem() })
    }
}
