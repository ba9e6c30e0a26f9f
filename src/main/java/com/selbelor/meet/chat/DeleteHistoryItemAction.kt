/*
 * Deletes one stored AI history record in a coroutine, then refreshes the shown list for the
 * current search text. Invoking the action launches the work on the given scope, and reload runs
 * only after deleteAIRecord returns.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState
import com.selbelor.meet.chate2ee.ChatAIHistoryItem
import com.selbelor.meet.chate2ee.ChatE2EEService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteHistoryItemAction(
    private val item: ChatAIHistoryItem,
    private val scope: CoroutineScope,
    private val e2ee: ChatE2EEService,
    private val query: MutableState<String>,
    private val items: MutableState<List<ChatAIHistoryItem>>,
) : () -> Unit {
    override fun invoke() {
        val id = item.id
        // The id is read before launching. The list is reread rather than edited locally, so it
        // matches what the service now holds.
        scope.launch { e2ee.deleteAIRecord(id); reload(e2ee, query, items) }
    }
}

/** Reload [items] from the stored AI history for the current [query]. */
private fun reload(e2ee: ChatE2EEService, query: MutableState<String>, items: MutableState<List<ChatAIHistoryItem>>) {
    // query is read at reload time, so a search changed during the delete still applies.
    items.value = e2ee.aiHistory(query = query.value)
}
