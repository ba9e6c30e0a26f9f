package com.selbelor.meet.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.lucidAccent

// The thread summary row shown under a chat message. It draws a clickable row with the reply
// avatars, the reply count and the time of the last reply.

@Composable
private fun ThreadSummary(
    message: ChatMessage,
    actions: ChatMessageActions
) {
    // Clip comes before clickable so the ripple stays inside the rounded corners, and padding
    // comes after it so the padding is part of the tap area.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable(role = Role.Button) { actions.thread(message) }
            .semantics(mergeDescendants = true) {
                // mergeDescendants folds the avatars and both texts into one accessibility node,
                // so a screen reader announces this single description instead of each child. It
                // always says "replies", whatever the count.
                contentDescription = "${message.replies} replies. Open thread"
            }
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Avatars of at most three repliers.
        message.repliers.take(3).forEach { replier ->
            val name = message.replierName(replier)
            ChatPersonAvatar(replier, 18.dp, false, name)
        }
        // Singular only for exactly 1, so 0 shows "0 replies" and 2 shows "2 replies".
        Text(
            "${message.replies} " + if (message.replies == 1L) "reply" else "replies",
            style = MaterialTheme.typography.labelMedium,
            color = lucidAccent,
            fontWeight = FontWeight.SemiBold
        )
        // With no last reply, the time text is left out.
        message.lastReply?.let {
            Text(
                ChatFormat.listTime(it),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
