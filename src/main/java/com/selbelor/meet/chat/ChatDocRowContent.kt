/*
 * Renders one row of a lazy list of document summaries. Each row takes its title from the matching
 * loaded document, shows the author and the update time, and opens the document on click by
 * writing its id into the shared open-document state.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbelor.meet.docs.DocsChat

private class ChatDocRowContent(
    private val items: List<ChatDocsStore.Summary>,
    private val openDoc: MutableState<String?>,
    private val docs: State<Map<String, ChatDocsStore.Loaded>>,
    private val chat: DocsChat?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index comes from the lazy list, so it must stay within the items list or this lookup
        // throws.
        val s = items[i]
        // Reading docs.value during composition makes the row recompose when the loaded map
        // changes; a document not loaded yet gives null.
        val meta = docs.value[s.doc]
        // A missing loaded entry, build, content or title all give an empty string here, which the
        // row then shows as Untitled.
        val title = meta?.build?.content?.title ?: ""
        Column(
            Modifier.fillMaxWidth().clickable { openDoc.value = s.doc }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title.ifEmpty { "Untitled" })
            // Falls back to the raw by value when there is no chat or displayName returns null.
            val who = chat?.displayName(s.by) ?: s.by
            Text(
                "$who, ${ChatFormat.messageTime(s.updated)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // A divider follows every row, including the last one.
        HorizontalDivider()
    }
}
