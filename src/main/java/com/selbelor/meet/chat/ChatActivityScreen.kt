/*
 * Renders the activity feed from the observed chat store, lets the user narrow it with a filter,
 * run bulk actions, and open or mark single entries. ChatActivityScreen holds the filter and
 * confirmation state, derives the visible list on each recomposition, and hands each entry to
 * ChatActivityItem, which wraps ChatActivityRow in a swipe row with a long-press menu. Each row's
 * icon and tint come from two lookups keyed by the entry's symbol string and its kind. Opening an
 * entry goes through chatActivityOpen, which marks it read first and then picks a conversation,
 * thread or tab. Clear all runs only after the confirmation dialog is accepted.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.FilterAlt
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PhoneMissed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbelor.meet.lucidAccent
import com.selbelor.meet.core.ChatActivity
import com.selbelor.meet.core.ChatConvKey

/**
 * Tint used only for reminder entries; every other kind takes its color from ChatColors.
 */
private val ChatActivityTeal = Color(0xFF40C8E0)

/**
 * Activity: a rollup of recent things directed at you — mentions, replies, reactions, missed calls,
 * reminders and invitations — with filtering, overflow actions ("Mark all as read", "Clear all")
 * and row swipe gestures.
 */
@Composable
fun ChatActivityScreen() {
    // The store that supplies the activity list and receives the read, clear and navigation calls
    // made below.
    val chat = observedChat()
    // Selected activity filter.
    var filter by remember { mutableStateOf<ChatActivityFilter>(ChatActivityFilter.all) }
    // Set by the overflow's Clear all item and read by the dialog at the end of this function, so
    // clearing waits for explicit confirmation.
    var showClearAllConfirmation by remember { mutableStateOf(false) }
    // Derived again from the full list on every recomposition, so a change to either chat.activity
    // or filter shows at once; filtering keeps the store's order.
    val visible = chat.activity.filter { filter.matches(it) }

    Column(modifier = Modifier.fillMaxSize()) {
        ChatTopBar("Activity", actions = {
            Box {
                // Remembered inside the actions slot, so the filter menu's open state belongs to
                // this button alone.
                var showFilterMenu by remember { mutableStateOf(false) }
                IconButton(
                    onClick = { showFilterMenu = true },
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        // The icon only swaps outline for filled, so the state description tells
                        // screen readers which filter is active.
                        stateDescription = if (filter == ChatActivityFilter.all) "All"
                        else "Showing ${filter.title}"
                    },
                ) {
                    Icon(
                        if (filter == ChatActivityFilter.all) Icons.Outlined.FilterAlt else Icons.Filled.FilterAlt,
                        "Filter",
                    )
                }
                DropdownMenu(expanded = showFilterMenu, onDismissRequest = { showFilterMenu = false }) {
                    // Options are built from the unfiltered list and the current choice, not from
                    // visible.
                    for (f in ChatActivityFilter.options(chat.activity, filter)) {
                        ChatListPickerItem(f.title, f == filter) {
                            // The menu closes before the switch; the new filter takes effect when
                            // visible is recomputed on the next composition.
                            showFilterMenu = false
                            filter = f
                        }
                    }
                }
            }
            // Overflow holds the bulk actions; the filter icon sits beside it.
            var showOverflow by remember { mutableStateOf(false) }
            Box {
                IconButton(onClick = { showOverflow = true }) {
                    Icon(
                        imageVector = Icons.Outlined.MoreVert,
                        contentDescription = "Activity actions",
                    )
                }
                DropdownMenu(expanded = showOverflow, onDismissRequest = { showOverflow = false }) {
                    ChatListMenuItem("Mark all as read", Icons.Outlined.CheckCircle) {
                        showOverflow = false
                        // Called with no id, unlike the per-row call that passes a.id; what it
                        // marks is decided by the store.
                        chat.markActivityRead()
                    }
                    ChatListMenuItem("Clear all", Icons.Outlined.Delete, destructive = true) {
                        showOverflow = false
                        // The destructive action is not run here; it only raises the confirmation
                        // dialog.
                        showClearAllConfirmation = true
                    }
                }
            }
        })
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The filter line shows only while the list is narrowed; its clear action resets to
            // all, which also removes this item.
            if (filter != ChatActivityFilter.all) {
                item(key = "filterLine") {
                    ChatListFilterLine(filter.title) { filter = ChatActivityFilter.all }
                }
            }
            // Two empty states: with filter all the feed itself is empty, while with another
            // filter an activity list that is non-empty can still leave visible empty, which shows
            // Nothing here.
            if (visible.isEmpty()) {
                item(key = "empty") {
                    if (filter == ChatActivityFilter.all) {
                        ChatUnavailable("Nothing new", Icons.Outlined.Notifications,
                            "Mentions, replies, reactions, missed calls and invitations show here.")
                    } else {
                        ChatUnavailable("Nothing here", Icons.Outlined.FilterAlt,
                            "Nothing in your activity matches this filter.")
                    }
                }
            }
            // Keyed by id so per-row state such as showActions stays with its entry as the list
            // changes; LazyColumn throws on duplicate keys, so ids must be unique in visible.
            items(visible, key = { it.id }) { a ->
                ChatActivityItem(
                    activity = a,
                    onOpen = { chatActivityOpen(chat, a) },
                    onMarkRead = { chat.markActivityRead(a.id) },
                )
            }
        }
    }

    if (showClearAllConfirmation) {
        // Dismissing or Cancel only resets the flag; confirming resets it and then calls
        // clearActivity.
        AlertDialog(
            onDismissRequest = { showClearAllConfirmation = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearAllConfirmation = false
                        chat.clearActivity()
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("Clear all") }
            },
            dismissButton = {
                TextButton(onClick = { showClearAllConfirmation = false }) { Text("Cancel") }
            },
            title = { Text("Clear all activity?") },
        )
    }
}

@Composable
internal fun ChatActivityItem(
    activity: ChatActivity,
    onOpen: () -> Unit,
    onMarkRead: () -> Unit,
) {
    var showActions by remember { mutableStateOf(false) }
    // Read entries get no trailing swipe action, and their long press is disabled too, so Mark
    // read is offered only when it would change something.
    val mark = if (activity.read) null else ChatListSwipeAction("Mark read", Icons.Filled.Check, ChatColors.blue, onMarkRead)
    ChatListSwipeRow(trailing = mark) {
        // The background paint keeps the row opaque inside the swipe row, and the tap opens the
        // entry whether or not it is read.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.background)
                .combinedClickable(
                    onClick = onOpen,
                    onLongClick = if (activity.read) null else ({ showActions = true }),
                )
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            ChatActivityRow(activity)
            // Anchored inside the row's Box so the menu opens at this row.
            DropdownMenu(expanded = showActions, onDismissRequest = { showActions = false }) {
                ChatListMenuItem("Mark read") {
                    showActions = false
                    onMarkRead()
                }
            }
        }
    }
}

@Composable
private fun ChatActivityRow(activity: ChatActivity) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One color tints the icon and, at 15% alpha, fills the circle behind it.
        val color = chatActivityColor(activity.kind)
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(color.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(chatActivityIcon(activity.symbol), contentDescription = null, modifier = Modifier.size(20.dp), tint = color)
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = activity.title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (activity.read) FontWeight.Normal else FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The detail line is left out when empty and is capped at two lines with an ellipsis.
            if (activity.detail.isNotEmpty()) {
                Text(
                    text = activity.detail,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                text = ChatFormat.listTime(activity.ts),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Unread marker in the account accent.
        if (!activity.read) {
            Box(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .size(9.dp)
                    .background(lucidAccent, CircleShape)
                    .semantics { contentDescription = "Unread" },
            )
        }
    }
}

/**
 * Maps symbol names to Material icons; any symbol not listed falls back to the bell.
 */
private fun chatActivityIcon(symbol: String): ImageVector = when (symbol) {
    "envelope" -> Icons.Outlined.Email
    "face.smiling" -> Icons.Outlined.EmojiEmotions
    "calendar" -> Icons.Outlined.CalendarMonth
    "at" -> Icons.Outlined.AlternateEmail
    "alarm" -> Icons.Outlined.Alarm
    "arrowshape.turn.up.left" -> Icons.AutoMirrored.Outlined.Reply
    "phone.arrow.down.left" -> Icons.Outlined.PhoneMissed
    else -> Icons.Outlined.Notifications
}

/**
 * The when covers every Kind with no else branch, so a new kind will not compile until it gets a
 * color; mention and missedCall share red.
 */
private fun chatActivityColor(kind: ChatActivity.Kind) = when (kind) {
    ChatActivity.Kind.mention -> ChatColors.red
    ChatActivity.Kind.reply -> ChatColors.blue
    ChatActivity.Kind.reaction -> ChatColors.orange
    ChatActivity.Kind.missedCall -> ChatColors.red
    ChatActivity.Kind.invitation -> ChatColors.green
    ChatActivity.Kind.meeting -> ChatColors.purple
    ChatActivity.Kind.reminder -> ChatActivityTeal
}

/// Mark the item read and route to its conversation/invitation.
internal fun chatActivityOpen(chat: ChatStore, a: ChatActivity) {
    // Marked read before routing, so the entry is read even when no destination is found.
    chat.markActivityRead(a.id)
    when (a.kind) {
        ChatActivity.Kind.missedCall -> {
            // A missed call opens its conversation when conv yields a key, otherwise the calls
            // tab.
            val key = a.conv?.let { ChatConvKey.of(it) }
            if (key != null) { chat.open(key) } else { chat.setTab(ChatTab.calls) }
        }
        // Both kinds go to the calendar tab; conv, thread and message are not used.
        ChatActivity.Kind.invitation, ChatActivity.Kind.meeting -> {
            chat.setTab(ChatTab.calendar)
        }
        else -> {
            val key = a.conv?.let { ChatConvKey.of(it) }
            if (key != null) {
                // Focus goes to a.message only when there is no thread; with a thread the focus is
                // cleared and the thread is opened instead. For example, thread null and message m
                // gives setFocusMessage(m) and then open(key, null). The focus is set before open
                // is called.
                chat.setFocusMessage(if (a.thread == null) a.message else null)
                chat.open(key, a.thread)
            } else {
                // With no conversation, only entries that have a room go to the calls tab;
                // otherwise nothing beyond marking read happens.
                a.room?.let { chat.setTab(ChatTab.calls) }
            }
        }
    }
}
