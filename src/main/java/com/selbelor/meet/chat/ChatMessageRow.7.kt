package com.selbelor.meet.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.lucidAccent
import kotlinx.coroutines.launch

/**
 * Status line under a message: "Sending..." while pending, or
 * Not sent + Retry + Delete when failed, otherwise bridge lines for own
 * messages and the Seen marker on the seen message.
 */
@Composable
private fun StatusLine(message: ChatMessage, key: ChatConvKey, mine: Boolean) {
    val chat = observedChat()
    // Pending is checked before failed, so a message flagged both shows "Sending..."; bridge lines
    // and Seen appear only when neither flag is set.
    when {
        message.pending -> Text(
            "Sending...",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        message.failed -> {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Not sent",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                )
                SmallLink("Retry") {
                    // Retry is launched on chat.scope, while Delete calls discard directly in the
                    // click handler.
                    chat.scope.launch { resendMessage(chat, message, key) }
                }
                SmallLink("Delete") { discard(chat, message, key) }
            }
        }
        else -> {
            // Bridge lines show only for own messages; the seen marker below can show as well.
            if (mine) {
                // Each bridge line gets its own row; an empty list draws nothing.
                bridgeLines(message, key, chat).forEach { line ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon is decorative, so it has no content description; the text
                        // beside it carries the meaning for screen readers.
                        Icon(
                            Icons.Outlined.ErrorOutline,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            line,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // "Seen" marks the message whose id is the conversation's seen message ID.
            if (seenMessageID(chat, key) == message.id) {
                Text(
                    "Seen",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
private fun SmallLink(text: String, onClick: () -> Unit) {
    // Clip comes before clickable so the press ripple follows the rounded corners, and padding
    // comes after it so the 2dp margin is part of the touch area.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(2.dp),
        color = lucidAccent,
        style = MaterialTheme.typography.labelSmall,
    )
}
