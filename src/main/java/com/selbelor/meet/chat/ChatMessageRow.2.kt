package com.selbelor.meet.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbelor.meet.chate2ee.ChatPC1Words
import com.selbelor.meet.core.ChatBridge
import com.selbelor.meet.core.ChatMessage

/**
 * Header above a message. A sender with src gets name, platform, org and an External tag. Other
 * people's messages get a resolved name and org badge. Your own messages show only the time.
 */
@Composable
private fun MessageHeader(message: ChatMessage, mine: Boolean) {
    val store = observedChat()
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Held in a local so the null check smart-casts src for this branch.
        val src = message.src
        if (src != null) {
            // External / imported Chat sender. Without a bridged name, fall back to
            // the cleaned sender name.
            val who = src.name.ifEmpty {
                ChatBridge.clean(message.fromName, 80)
            }
            Text(who, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
            ChatPlatformChip(src.platformName)
            src.org?.let { org ->
                Text(
                    org.label,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Merging descendants makes screen readers read one phrase naming the org, or "outside
            // your organization" when org is null, instead of the bare tag text.
            Box(modifier = Modifier.semantics(mergeDescendants = true) {
                contentDescription =
                    "External, ${src.org?.label ?: "outside your organization"}"
            }) { ChatTag("External", ChatColors.orange) }
            if (message.imported) {
                Text(
                    ChatPC1Words.importedFrom(src.platformName),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else if (!mine) {
            // Name order is service name, then fromName, then the store's display name when
            // fromName is empty.
            Text(
                serviceName(store, message.from) ?: message.fromName.ifEmpty {
                    store.displayName(message.from)
                },
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            ChatOrgBadge(message.from)
        }
        Text(
            ChatFormat.messageTime(message.ts),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
