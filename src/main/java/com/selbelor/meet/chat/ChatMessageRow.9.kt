package com.selbelor.meet.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.outlined.AddReaction
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.AlarmOff
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.BookmarkRemove
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.MarkEmailUnread
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage
import java.time.Instant
import kotlinx.coroutines.launch

/** The long-press message menu. */
@Composable
private fun MessageMenu(
    message: ChatMessage,
    key: ChatConvKey,
    showHeader: Boolean,
    inThread: Boolean,
    mine: Boolean,
    actions: ChatMessageActions,
    close: () -> Unit,
    pickReaction: () -> Unit,
    forward: () -> Unit,
    deleteAsk: () -> Unit,
    remindCustom: () -> Unit,
) {
    val store = observedChat()
    val clipboard = LocalClipboardManager.current
    // While true, the menu shows only the reminder choices in place of the normal actions, and
    // returns before building them.
    var whenPick by remember { mutableStateOf(false) }
    if (whenPick) {
        // The back item clears the flag without closing, which returns to the full menu.
        MenuItem("Remind me", Icons.AutoMirrored.Outlined.ArrowBack) { whenPick = false }
        HorizontalDivider()
        for (r in ChatRemindChoice.entries) {
            MenuItem(r.title, null) {
                run(close) {
                    val due = ChatTimes.reminderDue(r, Instant.now())
                    // A null due time means this choice has no fixed time, so the custom picker is
                    // opened instead.
                    if (due != null) {
                        remind(store, message, key, due)
                    } else {
                        remindCustom()
                    }
                }
            }
        }
        // Offered only when the message already has a reminder.
        reminder(store, message, key)?.let { existing ->
            MenuItem("Remove reminder", Icons.Outlined.AlarmOff, destructive = true) {
                run(close) { reminderDone(store, existing) }
            }
        }
        return
    }

    // With the header hidden, the time is shown here as a disabled, non-clickable label.
    if (!showHeader) {
        DropdownMenuItem(
            text = {
                Text(
                    ChatTimes.messageClock.format(message.createdAt),
                    style = MaterialTheme.typography.labelMedium,
                )
            },
            onClick = {},
            enabled = false,
        )
    }
    // Deleted messages get no actions, only the time label above when the header is hidden.
    if (message.isDeleted) return

    // This divider only separates the time label, so it is skipped when that label is absent.
    if (!showHeader) HorizontalDivider()
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        for (e in getTopReactions(store)) {
            TextButton(
                onClick = { run(close) { store.scope.launch { sendReaction(store, message, key, e) } } },
                modifier = Modifier.semantics { contentDescription = EmojiNames.reactWith(e) },
            ) { Text(e, fontSize = 22.sp) }
        }
    }
    MenuItem("Add reaction...", Icons.Outlined.AddReaction) { run(close, pickReaction) }
    // Offered only outside a thread view and when the message has no thread.
    if (!inThread && message.thread == null) {
        MenuItem("Reply in thread", Icons.Outlined.Forum) { run(close) { actions.thread(message) } }
    }
    HorizontalDivider()
    MenuItem("Reply", Icons.AutoMirrored.Outlined.Reply) { run(close) { actions.reply(message) } }
    if (canForward(store, message)) {
        MenuItem("Forward...", Icons.AutoMirrored.Outlined.Forward) { run(close, forward) }
    }
    if (message.text.isNotEmpty()) {
        MenuItem("Copy text", Icons.Outlined.ContentCopy) {
            run(close) { clipboard.setText(AnnotatedString(message.text)) }
        }
    }
    MenuItem("Copy link", Icons.Outlined.Link) {
        // When no link can be built, the message text is copied instead.
        run(close) { clipboard.setText(AnnotatedString(link(store, message, key)?.toString() ?: message.text)) }
    }
    if (message.text.isNotEmpty()) {
        MenuItem("Translate", Icons.Outlined.Translate) {
            run(close) { ChatTranslator.shared.request(message) }
        }
    }
    HorizontalDivider()
    // This is read at composition, so the click always sets the opposite of the state shown.
    val pinNow = message.pinned == null
    MenuItem(if (pinNow) "Pin" else "Unpin", Icons.Outlined.PushPin) {
        run(close) { store.scope.launch { pinMessage(store, message, key, pinNow) } }
    }
    val saved = isSaved(store, message, key)
    MenuItem(
        if (saved) "Remove from saved" else "Save for later",
        if (saved) Icons.Outlined.BookmarkRemove else Icons.Outlined.BookmarkBorder,
    ) { run(close) { toggleSaved(store, message, key) } }
    // This does not close the menu. It switches to the reminder choices.
    MenuItem("Remind me", Icons.Outlined.Alarm) { whenPick = true }
    MenuItem("Mark unread from here", Icons.Outlined.MarkEmailUnread) {
        run(close) { markReadFrom(store, key, message) }
    }

    // A null model or admin flag counts as not admin.
    if (mine || store.model?.isAdmin?.value == true) {
        HorizontalDivider()
        // Admins get Delete only. Edit needs the user's own message with text and no poll.
        if (mine && message.poll == null && message.text.isNotEmpty()) {
            MenuItem("Edit", Icons.Outlined.Edit) { run(close) { actions.edit(message) } }
        }
        MenuItem("Delete...", Icons.Outlined.Delete, destructive = true) { run(close, deleteAsk) }
    }
}
