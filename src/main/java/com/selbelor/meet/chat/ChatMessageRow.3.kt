package com.selbelor.meet.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbelor.meet.chate2ee.ChatE2EEMark
import com.selbelor.meet.chate2ee.ChatE2EEMarkLabel
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.lucidAccent

@Composable
private fun Bubble(
    message: ChatMessage,
    key: ChatConvKey,
    mine: Boolean,
    mentionsMe: Boolean,
    actions: ChatMessageActions
) {
    val colors = MaterialTheme.colorScheme
    // Mentions get a red tint, own messages the accent; others use the neutral surface.
    val container = when {
        // Checked before mine, so an own message that mentions the user still gets the red tint.
        mentionsMe -> ChatColors.red.copy(alpha = 0.10f)
        mine -> lucidAccent.copy(alpha = 0.28f)
        else -> colors.surfaceContainerHigh
    }

    Column(
        modifier = Modifier
            .alpha(if (message.pending) 0.6f else 1f)
            .background(container, RoundedCornerShape(16.dp))
            .drawWithContent {
                // Content is drawn first so the mention bar paints over it. This modifier sits
                // before the padding, so size is the whole bubble; a 60dp-tall bubble gets a 48dp
                // bar, inset 6dp top and bottom.
                drawContent()
                // Mentions get a red bar along the leading edge.
                if (mentionsMe) {
                    val inset = 6.dp.toPx()
                    val barWidth = 3.dp.toPx()
                    drawRect(
                        color = ChatColors.red,
                        topLeft = Offset(0f, inset),
                        size = Size(barWidth, size.height - inset * 2)
                    )
                }
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        message.replyTo?.let {
            // Min intrinsic height lets the bar's fillMaxHeight match the text column instead of
            // stretching to the parent's maximum.
            Row(
                modifier = Modifier
                    .height(IntrinsicSize.Min)
                    .clickable(role = Role.Button) { actions.jump(it.id) }
                    .semantics(mergeDescendants = true) {
                        // Merged into one node, so the reply reads as a single item with name and
                        // text.
                        contentDescription = "Reply to ${it.name}: ${it.text}"
                    },
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .fillMaxHeight()
                        .background(lucidAccent)
                )
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(
                        text = it.name,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    // An empty quoted text is shown as a deleted message.
                    Text(
                        text = it.text.ifEmpty { "Message deleted" },
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        // Waiting and unverified show only the label, hiding the content and even the deleted
        // notice.
        when (message.e2ee) {
            ChatE2EEMark.waiting,
            ChatE2EEMark.unverified -> {
                ChatE2EEMarkLabel(message.e2ee)
            }

            else -> if (message.isDeleted) {
                Text(
                    text = "This message was deleted.",
                    color = colors.onSurfaceVariant,
                    fontStyle = FontStyle.Italic
                )
            } else {
                // The before label sits above the content rather than replacing it.
                if (message.e2ee == ChatE2EEMark.before) {
                    ChatE2EEMarkLabel(ChatE2EEMark.before)
                }

                val forwarded = message.forwarded
                if (forwarded != null) {
                    // Forwarded content reuses the reply's bar-and-column layout, with the header
                    // above the message.
                    Row(
                        modifier = Modifier.height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .fillMaxHeight()
                                .background(lucidAccent)
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            ForwardedHeader(forwarded.title, forwarded.ts)
                            MessageContent(message, key)
                        }
                    }
                } else {
                    MessageContent(message, key)
                }
            }
        }
    }
}
