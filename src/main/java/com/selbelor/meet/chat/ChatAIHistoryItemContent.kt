/*
 * Renders one row of the AI history lazy list: it takes the item at the given index from the fixed
 * items list, wraps its content in a swipe-to-delete container and draws an inset divider under
 * it. The delete action gets the shared coroutine scope, E2EE service, query state and the mutable
 * list state, so the same row can both read the snapshot and act on the live list.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbelor.meet.chate2ee.ChatAIHistoryItem
import com.selbelor.meet.chate2ee.ChatE2EEService
import kotlinx.coroutines.CoroutineScope

internal class ChatAIHistoryItemContent(
    private val items: List<ChatAIHistoryItem>,
    private val scope: CoroutineScope,
    private val e2ee: ChatE2EEService,
    private val query: MutableState<String>,
    private val itemsState: MutableState<List<ChatAIHistoryItem>>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Index must be within items, or this throws.
        val item = items[index]
        // The action is rebuilt only when item, scope, e2ee or query change. Otherwise the same
        // instance is passed on each recomposition.
        val onDelete =
            remember(item, scope, e2ee, query) {
                DeleteHistoryItemAction(
                    item = item,
                    scope = scope,
                    e2ee = e2ee,
                    query = query,
                    items = itemsState,
                )
            }
        ChatDeleteSwipe(onDelete = onDelete) {
            HistoryItemContent(item = item)()
        }
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
        )
    }
}
