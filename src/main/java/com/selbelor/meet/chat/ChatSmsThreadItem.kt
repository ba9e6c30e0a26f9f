package com.selbelor.meet.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selbelor.meet.core.SmsThread

/**
 * Renders one SMS thread row by list index; index must lie within items.
 */
private class ChatSmsThreadItem(
    private val items: List<SmsThread>,
    private val push: (ChatRoute) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val thread = items[index]
        Box(with(scope) { Modifier.animateItem() }, contentAlignment = Alignment.TopStart) {
            // Keyed on push and thread, so the action is rebuilt only when either changes.
            val open = remember(push, thread) { ChatThreadOpenAction(push, thread) }
            ChatSmsRow(thread, open)
        }
    }
}
