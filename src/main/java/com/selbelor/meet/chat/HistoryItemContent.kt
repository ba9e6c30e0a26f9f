/*
 * Renders one AI history entry as a column with three parts: a title and time row, an outcome
 * line, and a footer naming tier and model. The title falls back to the activity label when no
 * question was stored. The outcome string picks the body: answered entries show the answer text,
 * and any other outcome shows a short status with the item's code.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbelor.meet.chate2ee.ChatAIHistoryItem

// -- One history row ----------------------------------------------------------

internal class HistoryItemContent(
    private val item: ChatAIHistoryItem,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // Weight 1f gives the title the width left over, so the timestamp keeps its
                // natural size and a long title wraps to two lines before it ends in an ellipsis.
                Text(
                    if (item.question.isEmpty()) ChatAIHistoryScreen.activity(item.activity) else item.question,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                Text(ChatFormat.listTime(item.ts), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Only the exact string "answered" shows answer text; every other outcome takes the
            // status branch.
            if (item.outcome == "answered") {
                // An empty answer gets a fixed note instead of blank space, and a truncated one
                // gets " ..." appended, so "Yes" becomes "Yes ...".
                val text = if (item.answer.isEmpty()) {
                    "Answered from another organization's content (not kept here)."
                } else item.answer + if (item.truncated) " ..." else ""
                Text(text, style = MaterialTheme.typography.bodyMedium,
                    maxLines = 6, overflow = TextOverflow.Ellipsis)
            } else {
                // "refused" maps to "Not answered" and any other outcome to "Failed", both
                // followed by the item's code.
                val label = if (item.outcome == "refused") "Not answered (${item.code})" else "Failed (${item.code})"
                Text(label, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Tier "device" is shown as a readable phrase, and any other tier value appears as
            // stored.
            Text("${if (item.tier == "device") "On this device" else item.tier}, ${item.model}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
