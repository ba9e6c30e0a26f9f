/*
 * Builds the Compose sheets and row helpers that a chat message's menu uses, reading live chat
 * state through observedChat() and acting through a ChatStore. The emoji picker and the forward
 * sheet each keep their own search text in remembered state and filter on every recomposition, so
 * the lists follow each keystroke. Share and forward act through the store: share asks it for a
 * link, and forward checks store.plainTargets before it launches store.forward on the store's
 * scope. While that call runs, busy and error state held in the sheet drive the Send button and
 * the error line. The platform chip and the delete swipe stand alone and keep no chat state.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.lucidAccent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/*
 * The sheets a message's menu opens (emoji picker, message info, share, forward) and the small
 * pieces other rows use (the platform chip, the swipe to delete). The fixed texts come from
 * ComposableSingletons.ChatParityViewsKt.
 */

/**
 * Picks an emoji: the org's custom emoji, then the usual ones, narrowed by the search field. A
 * pick is handed to [onPick] and the picker is dismissed.
 */
@Composable
fun ChatEmojiPicker(onPick: (String) -> Unit, onDismiss: () -> Unit) {
    val chat = observedChat()
    val parity = ComposableSingletons.ChatParityViewsKt
    var query by remember { mutableStateOf("") }
    // The query is trimmed and lowercased once for both filters, so "  Smile " is matched as
    // "smile", and a blank query keeps every emoji.
    val q = query.trim().lowercase()
    val custom = chat.customEmoji.values.sortedBy { it.name }.filter { q.isEmpty() || it.name.contains(q) }
    // The usual emoji come first, and distinct keeps the first time each one appears, so a usual
    // emoji that is also in the short-name table is listed once, near the top.
    val plain = (ChatEmojiPicker.usual + EmojiNames.short.keys).distinct().filter { q.isEmpty() || EmojiNames.name(it).contains(q) }
    Column(Modifier.fillMaxWidth().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextField(
                query, { query = it }, Modifier.weight(1f),
                placeholder = parity.searchEmojiText,
                leadingIcon = parity.searchEmojiIcon,
                singleLine = true,
            )
            TextButton(onClick = onDismiss, content = parity.doneButton)
        }
        // Adaptive 48dp columns match the 48dp cells, and the height cap keeps the grid scrolling
        // inside the sheet instead of growing past 420dp.
        LazyVerticalGrid(GridCells.Adaptive(48.dp), Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            if (custom.isNotEmpty()) {
                // The "h:", "c:" and "e:" key prefixes keep header, custom and standard keys apart
                // in one lazy grid, where every key must be unique; the span makes each header
                // fill a whole row.
                item(key = "h:custom", span = { GridItemSpan(maxLineSpan) }, content = parity.customPickerHeader)
                // Custom emoji are drawn at 32dp and standard ones at 28dp, both centred in the
                // same 48dp cell.
                items(custom, key = { "c:${it.name}" }) { e -> ChatEmojiPickerCell(e.token, 32, onPick, onDismiss) }
            }
            item(key = "h:emoji", span = { GridItemSpan(maxLineSpan) }, content = parity.emojiPickerHeader)
            items(plain, key = { "e:$it" }) { e -> ChatEmojiPickerCell(e, 28, onPick, onDismiss) }
        }
    }
}

/** One emoji of the picker, [size] dp across; a tap picks it and closes the picker. */
@Composable
fun ChatEmojiPickerCell(token: String, size: Int, pick: (String) -> Unit, dismiss: () -> Unit) {
    // The cell calls pick before dismiss, so the chosen token reaches the caller before the picker
    // closes.
    Box(
        Modifier
            .size(48.dp)
            .clickable(role = Role.Button) { pick(token); dismiss() }
            .semantics(mergeDescendants = true) { contentDescription = EmojiNames.label(token) },
        contentAlignment = Alignment.Center,
    ) {
        ChatEmojiGlyph(token, size.dp)
    }
}

/** A header across a picker grid. */
@Composable
fun PickerHeader(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** A message's details: who sent it and when, edits, how it was sent, who has not got it, who
 *  reacted with what, and whether it was seen. */
@Composable
fun MessageInfoContent(message: ChatMessage, key: ChatConvKey) {
    val chat = observedChat()
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ChatSheetBar("Message info")
        // An empty fromName falls back to the name the chat resolves from the sender ID.
        Text("From ${message.fromName.ifEmpty { chat.displayName(message.from) }}", fontWeight = FontWeight.SemiBold)
        Text("Sent ${ChatFormat.dayHeader(message.ts)}, ${ChatFormat.messageTime(message.ts)}")
        // The edit line shows only when edited is non-null, in the same day-and-time format as the
        // send line.
        message.edited?.let { Text("Edited ${ChatFormat.dayHeader(it)}, ${ChatFormat.messageTime(it)}") }
        message.forwarded?.let { Text("Forwarded from ${it.name}") }
        if (message.notSentTo.isNotEmpty()) {
            // Each recipient ID is turned into a display name and joined with commas, shown in the
            // error colour.
            Text("Not sent to ${message.notSentTo.joinToString(", ") { chat.displayName(it) }}", color = MaterialTheme.colorScheme.error)
        }
        // "Seen" appears only when this message's id equals the conversation's seen message ID, so
        // an older message shows nothing here even if it was read.
        if (chat.seenMessageID(key) == message.id) Text("Seen")
        for ((emoji, people) in message.reactions) {
            // A reaction whose list of people is empty gets no row.
            if (people.isEmpty()) continue
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                ChatEmojiGlyph(emoji)
                // The current user is shown as "You"; everyone else is resolved to a display name.
                Text(people.joinToString(", ") { if (it == chat.me) "You" else chat.displayName(it) }, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Shares a message: its text to another app, or a link to it copied; [close] closes the sheet. */
@Composable
fun ShareContent(store: ChatStore, message: ChatMessage, key: ChatConvKey, close: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // A null link hides the copy row, and empty text hides the share row, so the sheet can show
    // just its bar.
    val link = store.link(message, key)
    Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
        ChatSheetBar("Share", onCancel = close)
        if (message.text.isNotEmpty()) {
            // The sheet is closed before the system share is presented.
            MoreRow({ close(); ChatShare.present(context, listOf(message.text)) }) {
                Icon(Icons.Outlined.Share, contentDescription = null, Modifier.padding(horizontal = 16.dp))
                Text("Share text")
            }
        }
        if (link != null) {
            // The link is copied first and the sheet closed afterwards.
            MoreRow({ clipboard.setText(AnnotatedString(link)); close() }) {
                Icon(Icons.Outlined.ContentCopy, contentDescription = null, Modifier.padding(horizontal = 16.dp))
                Text("Copy link")
            }
        }
    }
}

/**
 * Forwards a message to up to five conversations, with an optional note. Forwarding out of an
 * encrypted conversation into one that is not asks first.
 */
@Composable
fun ForwardContent(store: ChatStore, message: ChatMessage, key: ChatConvKey, close: () -> Unit) {
    val chat = observedChat()
    val parity = ComposableSingletons.ChatParityViewsKt
    var query by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // The picks are held as a list, so they stay in the order they were tapped when handed to
    // store.forward.
    var picked by remember { mutableStateOf(listOf<ChatConvKey>()) }
    var warn by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // The forward search is trimmed but not lowercased; the contains call below ignores case
    // instead.
    val q = query.trim()
    // Matching conversations are ordered by lastTS, newest first.
    val convs = chat.conversations.filter { q.isEmpty() || it.title.contains(q, true) }.sortedByDescending { it.lastTS }
    // go sets busy, which disables Send, and clears any earlier error before launching on
    // store.scope.
    val go: () -> Unit = {
        busy = true
        error = ""
        store.scope.launch {
            try {
                // close runs only when forward returns without throwing; on a failure the sheet
                // stays open with its picks and note.
                store.forward(message, key, picked, note)
                close()
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still ends as cancelled, and only
                // other exceptions become the error text.
                if (e is CancellationException) throw e
                error = e.localizedDescription
            } finally {
                // Clearing busy in finally turns Send back on after both success and failure.
                busy = false
            }
        }
    }
    Column(Modifier.fillMaxWidth().imePadding()) {
        // Send is enabled only when at least one conversation is picked and no forward is running.
        ChatSheetBar("Forward", onCancel = close, confirm = "Send", confirmEnabled = picked.isNotEmpty() && !busy, onConfirm = {
            if (store.plainTargets(key, picked).isNotEmpty()) warn = true else go()
        })
        TextField(query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), placeholder = parity.searchPeopleText, leadingIcon = parity.searchIcon, singleLine = true)
        if (error.isNotEmpty()) Text(error, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
            // Rows are keyed by conversation id, so a row keeps its state while filtering moves
            // it.
            items(convs, key = { it.id }) { c ->
                val on = c.key in picked
                Row(
                    Modifier.fillMaxWidth().clickable(role = Role.Checkbox) {
                        // A tap removes a picked conversation; an unpicked one is added only while
                        // the list is below ChatForwardRules.maxTargets, so with 5 as the limit
                        // and five picked, a sixth tap does nothing.
                        picked = if (on) picked - c.key else if (picked.size < ChatForwardRules.maxTargets) picked + c.key else picked
                    }.padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ChatConversationAvatar(c, 36.dp)
                    Text(c.title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Icon(
                        if (on) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                        contentDescription = if (on) "Selected" else null,
                        tint = if (on) lucidAccent else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth().padding(16.dp), placeholder = parity.addNoteText, maxLines = 4)
    }
    // Confirming clears warn and then calls go; cancelling only hides the dialog and keeps the
    // picks and note.
    if (warn) {
        AlertDialog(
            onDismissRequest = { warn = false },
            confirmButton = { TextButton(onClick = { warn = false; go() }, content = parity.forwardAnywayButton) },
            dismissButton = { TextButton(onClick = { warn = false }, content = parity.cancelButton) },
            text = parity.forwardWarningText,
        )
    }
}

/** The small tag naming the platform a bridged message came from. */
@Composable
fun ChatPlatformChip(name: String) {
    // RoundedCornerShape(50) rounds by half the height, which gives the chip a pill shape.
    Text(
        name,
        Modifier
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(50))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** A row that a swipe from its end deletes through [onDelete]; the row springs back. */
@Composable
fun ChatDeleteSwipe(onDelete: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // The remembered swipe state keeps the first confirmValueChange lambda, so that lambda reads
    // onDelete through this updated state to reach the latest callback.
    val delete by rememberUpdatedState(onDelete)
    // The callback always returns false, so the box never settles as dismissed and springs back;
    // delete fires only for an end-to-start swipe.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = { value ->
        if (value == SwipeToDismissBoxValue.EndToStart) delete()
        false
    })
    // Start-to-end dismissal is turned off, so only a swipe from the end can reveal the red layer
    // and trigger delete.
    SwipeToDismissBox(
        state = state,
        backgroundContent = {
            Box(
                Modifier.fillMaxSize().background(MaterialTheme.colorScheme.error).padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterEnd,
            ) { Text("Delete", color = MaterialTheme.colorScheme.onError) }
        },
        enableDismissFromStartToEnd = false,
    ) {
        // The row gets an opaque background so the red delete layer stays hidden until the row is
        // swiped.
        Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background), verticalAlignment = Alignment.CenterVertically, content = content)
    }
}
