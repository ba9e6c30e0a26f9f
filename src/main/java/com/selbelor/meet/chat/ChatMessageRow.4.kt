package com.selbelor.meet.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbelor.meet.chate2ee.ChatE2EEMark
import com.selbelor.meet.chate2ee.ChatE2EEWords
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage

@Composable
private fun ForwardedHeader(
    sender: String,
    ms: Long,
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Milliseconds become fractional seconds for both ChatFormat calls, e.g. 1500 ms gives 1.5.
    val d = ms / 1000.0
    // Merged into one accessibility element, so the header is read as a single stop.
    Column(
        modifier = Modifier.semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Null description because the sender name beside it carries the meaning.
            Icon(
                Icons.AutoMirrored.Outlined.Forward,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = muted,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                sender,
                color = muted,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Text(
            "${ChatFormat.listTime(d)}, ${ChatFormat.messageTime(d)}",
            color = muted,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun MessageContent(
    message: ChatMessage,
    key: ChatConvKey,
) {
    val store = observedChat()
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // The translation block is tied to the text, so a message without text never shows one.
    if (message.text.isNotEmpty()) {
        // Messages marked ChatE2EEMark.before are dimmed; every other mark uses the normal text
        // colour.
        val color = if (message.e2ee == ChatE2EEMark.before) muted else MaterialTheme.colorScheme.onSurface
        MessageText(message, color)
        ChatTranslationBlock(message)
    }
    message.preview?.let { pv ->
        if (message.e2ee == ChatE2EEMark.verified) {
            Text(
                ChatE2EEWords.preview(store.firstName(message.from)),
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        PreviewCard(pv)
    }
    message.poll?.let { poll ->
        // A dynamic composition key so a changed tally resets the card state.
        key(poll.id + poll.total + (poll.closed ?: 0.0).toLong()) {
            val ctx = pollContext(store, key)
            // Keyed on store, key and message, so the callback is rebuilt whenever the message
            // changes instead of updating a stale one.
            val onUpdate: (com.selbelor.meet.core.ChatPoll) -> Unit =
                remember(store, key, message) { { updated -> updatePoll(store, key, message, updated) } }
            ChatPollCard(poll, ctx, onUpdate)
        }
    }
    message.files.forEach { ChatFileCard(it, key) }
    // Any non-null value shows the label.
    if (message.edited != null) {
        Text("Edited", color = muted, style = MaterialTheme.typography.labelSmall)
    }
}
