/*
 * Renders one activity row at a given index. Opening goes through chatActivityOpen and marking
 * read through the store. A faint inset divider follows the row.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbelor.meet.core.ChatActivity

private class ChatActivityItemContent(
    private val items: List<ChatActivity>,
    private val chat: ChatStore,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val activity = items[index]
        // Both callbacks are remembered, keyed on chat and activity. Stable lambda instances are
        // passed until either changes.
        val open = remember(chat, activity) { { chatActivityOpen(chat, activity) } }
        val markRead = remember(chat, activity) { { chat.markActivityRead(activity.id) } }
        ChatActivityItem(
            activity = activity,
            onOpen = open,
            onMarkRead = markRead,
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 68.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
        )
    }
}
