/*
 * Renders one chat search hit as a tappable row, and adapts a list of hits into a renderer that
 * lazy lists call by index. The composable builds its click handler once for each chat and hit
 * pair. The class looks up the hit at the given index and passes it to ChatSearchHitRow inside
 * FormRowBox.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbelor.meet.core.ChatSearchHit

/**
 * One search hit row: sender, time and excerpt. Tapping opens the
 * conversation; a hit outside a thread also focuses its message, while a
 * thread hit clears the focus.
 */
@Composable
fun ChatSearchHitItem(chat: ChatStore, hit: ChatSearchHit) {
    // Keyed on chat and hit, remember keeps the same lambda across recompositions and builds a new
    // one only when either changes.
    val searchHitClick: () -> Unit = remember(chat, hit) {
        {
            // Focus is assigned before open is called. A thread hit writes null, which clears any
            // focus left by an earlier hit.
            chat.focusMessage = if (hit.thread == null) hit.id else null
            chat.open(hit.key, hit.thread)
        }
    }
    MoreRow(searchHitClick) {
        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With weight(1f) the sender name takes the leftover width, so the time sits at
                // the end of the row.
                Text(
                    hit.fromName,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    ChatFormat.listTime(hit.ts), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text(
                hit.excerpt, style = MaterialTheme.typography.bodyMedium, maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

internal class ChatSearchHitItem(
    private val items: List<ChatSearchHit>,
    private val chat: ChatStore,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val hit = items[index]
        FormRowBox { ChatSearchHitRow(chat, hit) }
    }
}
