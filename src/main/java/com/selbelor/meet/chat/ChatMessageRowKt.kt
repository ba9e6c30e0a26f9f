@file:JvmName("ChatMessageRowKt")

package com.selbelor.meet.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.selbelor.meet.chate2ee.ChatE2EEGap
import com.selbelor.meet.chate2ee.ChatE2EENotSent
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.core.ChatConvKey
import kotlinx.coroutines.launch

/**
 * One chat message row: avatar, header, pin line, bubble, extras, reactions, thread info and
 * status line, with its long-press menu, delete dialog and sheets.
 */
@Composable
fun ChatMessageRow(
    message: ChatMessage,
    key: ChatConvKey,
    showHeader: Boolean = true,
    inThread: Boolean = false,
    actions: ChatMessageActions = ChatMessageActions(),
    modifier: Modifier = Modifier,
) {
    val store = observedChat()
    val haptic = LocalHapticFeedback.current
    var showDelete by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }
    var showShare by remember { mutableStateOf(false) }
    var showForward by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    val mine = message.from == store.me
    val mentionedMe = store.me in message.mentions
    // A pending or failed message never gets the menu; a deleted one is blocked only when its
    // header is shown, so a headerless deleted row can still act.
    val canAct = !message.pending && !message.failed && (!showHeader || !message.isDeleted)

    // Without the header, who/when is exposed to accessibility services as the state description.
    val stateLabel = if (showHeader) "" else {
        "${if (mine) "You" else store.displayName(message.from)}, " + ChatFormat.messageTime(message.ts)
    }
    Box(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = if (showHeader) 8.dp else 1.dp)
                // Long-press opens the message menu.
                .pointerInput(canAct) {
                    // The gesture detector is keyed on canAct so it restarts when that value
                    // changes, and the lambda reads the current value rather than a stale one.
                    detectTapGestures(onLongPress = { _ ->
                        if (canAct) {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            menuOpen = true
                        }
                    })
                }
                .semantics {
                    // Custom actions expose reply and react to accessibility services.
                    if (stateLabel.isNotEmpty()) stateDescription = stateLabel
                    customActions = listOf(
                        CustomAccessibilityAction("Reply") { actions.reply(message); true },
                        CustomAccessibilityAction("React with thumbs up") {
                            // The reaction runs in the store's scope, and the action reports
                            // success at once, before the reaction finishes.
                            store.scope.launch { reactWithThumbsUp(store, message, key) }; true
                        },
                    )
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Own messages get a 48dp gap on the left. Others keep a 32dp slot, filled by the
            // avatar or an equal spacer, so headerless rows line up under the first row of a
            // group.
            if (mine) Spacer(Modifier.width(48.dp))
            else if (showHeader) ChatPersonAvatar(message.from, 32.dp)
            else Spacer(Modifier.width(32.dp).height(1.dp))

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
            ) {
                // Marker for messages missing before this one.
                if (message.missingBefore > 0) ChatE2EEGap(message.missingBefore)
                // The header shows only when showHeader is true; headerless rows carry who and
                // when in the state description instead.
                if (showHeader) MessageHeader(message, mine)
                // Pinned banner: pin icon and who pinned the message.
                message.pinned?.let { pin ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Icon(
                            Icons.Filled.PushPin, null,
                            modifier = Modifier.size(12.dp),
                            tint = ChatColors.orange,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            "Pinned by ${store.firstName(pin.by)}",
                            style = MaterialTheme.typography.labelSmall,
                            color = ChatColors.orange,
                        )
                    }
                }
                Bubble(message, key, mine, mentionedMe, actions)
                // Extras for messages tied to a workflow or used by an app.
                if (message.workflow != null || message.usedBy != null) {
                    ChatAppMessageExtras(message, key)
                }
                // Sender-only list of members the message was not sent to.
                if (mine && message.notSentTo.isNotEmpty()) ChatE2EENotSent(message.notSentTo)
                if (message.reactions.isNotEmpty()) Reactions(message, key, mine)
                // The summary shows only on a top-level message with replies, and never inside the
                // thread view itself.
                if (!inThread && message.thread == null && message.replies > 0) {
                    ThreadSummary(message, actions)
                }
                // Marks thread replies that were also posted to the channel.
                if (!inThread && message.thread != null && message.alsoChannel) {
                    Text(
                        "Replied in a thread",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                StatusLine(message, key, mine)
            }
            // This mirrors the 48dp gap on the right for other people's messages.
            if (!mine) Spacer(Modifier.width(48.dp))
        }

        // Gating on canAct as well hides the menu if the message turns pending, failed or deleted
        // while it is open, even though menuOpen stays true.
        DropdownMenu(expanded = menuOpen && canAct, onDismissRequest = { menuOpen = false }) {
            MessageMenu(
                message, key, mine, inThread, actions,
                onDelete = { showDelete = true },
                onInfo = { showInfo = true },
                onShare = { showShare = true },
                onForward = { showForward = true },
            )
        }
    }

    if (showDelete) {
        // A null result leaves the dialog with no body text.
        val holdWords = deleteHoldWords(store, key)
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton({
                    store.deleteMessage(key, message.id)
                    // The dialog closes right after the delete call and does not wait for its
                    // outcome.
                    showDelete = false
                }) { Text("Delete") }
            },
            dismissButton = { TextButton({ showDelete = false }) { Text("Cancel") } },
            title = { Text("Delete message?") },
            text = if (holdWords != null) {
                { Text(holdWords) }
            } else {
                null
            },
        )
    }
    // The sheets sit outside the Box, so they stay open while the menu closes; each dismissal
    // clears its own flag.
    if (showInfo) ChatSheet(onDismissRequest = { showInfo = false }) { MessageInfoContent(message, key) }
    if (showShare) ChatSheet(onDismissRequest = { showShare = false }) {
        // The content gets a callback so it can close its own sheet once done.
        ShareContent(store, message, key) { showShare = false }
    }
    if (showForward) ChatSheet(onDismissRequest = { showForward = false }) {
        ForwardContent(store, message, key) { showForward = false }
    }
}
