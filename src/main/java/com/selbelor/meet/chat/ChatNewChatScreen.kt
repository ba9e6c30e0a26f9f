/*
 * Builds the screen for starting a conversation. The user picks people into a "To:" list, and the
 * query text filters three lists: people, existing group chats and channels. From there the user
 * can open an existing chat, name a new group, send a first message or start a call. Selection,
 * query, drafts and the sending flag live in local Compose state. The send path passes the state
 * holders themselves to chatNewChatScreenStart, which runs on chat.scope. The small helpers below
 * supply each person's status line, the section headers and the action rows at the end of the
 * list.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selbelor.meet.lucidAccent
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.Person
import com.selbelor.meet.core.PresenceShown
import kotlinx.coroutines.launch

@Composable
fun ChatNewChatScreen(dismiss: () -> Unit) {
    val chat = observedChat()
    // The MutableState object is kept alongside the delegate because start hands the holder itself
    // to chatNewChatScreenStart, which can then read and change the live selection. It uses
    // remember, not rememberSaveable, so unlike the text drafts it is not restored from saved
    // state.
    val picked = remember { mutableStateOf(listOf<String>()) }
    var selectedPrincipals by picked
    var queryText by rememberSaveable { mutableStateOf("") }
    val channelDraft = rememberSaveable { mutableStateOf("") }
    var channelName by channelDraft
    val messageDraft = rememberSaveable { mutableStateOf("") }
    var messageText by messageDraft
    // This flag is shared by the send button and both call buttons. Setting it disables all three
    // until whoever started the work clears it.
    val sending = remember { mutableStateOf(false) }
    var isSending by sending
    var isSheetOpen by remember { mutableStateOf(false) }
    val queryFocus = remember { FocusRequester() }
    val messageFocus = remember { FocusRequester() }

    // Every filter below uses this trimmed query and matches case-insensitively. For example, "
    // ann " becomes "ann", which matches the name "Joanne".
    val name = queryText.trim()
    // The people list leaves out anyone already picked and any guest. An empty query lists
    // everyone else; otherwise the query may match either the display name or the principal.
    val picker = chat.people.filter { !selectedPrincipals.contains(it.principal) && !chat.isGuest(it.principal) }
        .filter { name.isEmpty() || it.name.contains(name, true) || it.principal.contains(name, true) }
    // Group chats appear only once there is a query or a selection. Each must be an unarchived
    // group whose title or space-joined member names match the query, and it must contain every
    // picked person. With a and b picked, a group of a, b and c is listed but a group of a and c
    // is not. The most recent last value comes first.
    val channels = if (name.isEmpty() && selectedPrincipals.isEmpty()) {
        emptyList()
    } else {
        chat.channels.values.filter { it.isGroup && it.archived == null }.filter { ch ->
            val members = ch.members.joinToString(" ") { chat.displayName(it) }
            (name.isEmpty() || chat.conversationTitle(ChatConvKey.channel(ch.id)).contains(name, true) || members.contains(name, true)) &&
                selectedPrincipals.all { ch.members.contains(it) }
        }.sortedByDescending { it.last }
    }
    // Channels are searched only while the query is non-empty and nobody is picked. Non-group
    // channels and chat.browse are matched by name alone.
    val browse = if (name.isEmpty() || selectedPrincipals.isNotEmpty()) {
        emptyList()
    } else {
        (chat.channels.values.filter { !it.isGroup } + chat.browse).filter { it.name.contains(name, true) }
    }

    // A new chat takes at most 8 people.
    val addPerson: (String) -> Unit = { principal ->
        if (!selectedPrincipals.contains(principal) && selectedPrincipals.size < 8) {
            selectedPrincipals = selectedPrincipals + principal
            queryText = ""
            queryFocus.requestFocus()
        }
    }
    // isSending is set before the coroutine launches, so the send button disables on this very
    // recomposition and a double tap cannot start two chats.
    val start: () -> Unit = {
        isSending = true
        chat.scope.launch { chatNewChatScreenStart(chat, picked, channelDraft, messageDraft, sending) }
    }

    // The Unit key runs this once, when the screen enters composition, so the keyboard opens on
    // the query field.
    LaunchedEffect(Unit) { queryFocus.requestFocus() }

    Column(Modifier.fillMaxSize().imePadding()) {
        // Each call button launches startChatCall with the current selection. Its trailing
        // callback clears isSending, which re-enables the buttons.
        ChatTopBar(
            title = "New chat",
            onBack = dismiss,
            actions = {
                IconButton(
                    onClick = {
                        isSending = true
                        chat.scope.launch { startChatCall(chat, selectedPrincipals, video = false) { isSending = false } }
                    },
                    enabled = selectedPrincipals.isNotEmpty() && !isSending,
                ) { Icon(Icons.Filled.Call, null) }
                IconButton(
                    onClick = {
                        isSending = true
                        chat.scope.launch { startChatCall(chat, selectedPrincipals, video = true) { isSending = false } }
                    },
                    enabled = selectedPrincipals.isNotEmpty() && !isSending,
                ) { Icon(Icons.Filled.Videocam, null) }
            },
        )
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            Text("To:", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 4.dp))
            ChatFlowLayout(spacing = 6.dp, modifier = Modifier.weight(1f)) {
                // Each chip removes its person when tapped. People for whom isExternal is true get
                // an orange tint instead of the accent colour.
                selectedPrincipals.forEach { principal ->
                    val label = chat.displayName(principal)
                    Row(
                        modifier = Modifier.background(if (chat.isExternal(principal)) ChatColors.orange.copy(alpha = 0.2f) else lucidAccent.copy(alpha = 0.2f), RoundedCornerShape(50))
                            .clickable { selectedPrincipals = selectedPrincipals.filter { it != principal } }
                            .semantics(mergeDescendants = true) { contentDescription = "$label. Remove" }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(label, style = MaterialTheme.typography.bodyMedium); Icon(Icons.Filled.Close, null, Modifier.size(12.dp))
                    }
                }
                // The hint shows only while both the query and the selection are empty, so it
                // disappears once any chip exists.
                Box(Modifier.widthIn(min = 120.dp).padding(vertical = 4.dp), contentAlignment = Alignment.TopStart) {
                    if (queryText.isEmpty() && selectedPrincipals.isEmpty()) Text("Name or email", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Done adds the first entry of picker, the top row of the filtered people
                    // list, and does nothing when picker is empty.
                    BasicTextField(
                        queryText, { queryText = it },
                        Modifier.widthIn(min = 120.dp).focusRequester(queryFocus).onPreviewKeyEvent { event ->
                            // Backspace in an empty field removes the last picked person.
                            if (event.type == KeyEventType.KeyDown && event.key == Key.Backspace && queryText.isEmpty() && selectedPrincipals.isNotEmpty()) {
                                // Removes the most recently picked person. Returning true consumes
                                // the key, so the empty field does not also handle it.
                                selectedPrincipals = selectedPrincipals.dropLast(1)
                                true
                            } else {
                                false
                            }
                        },
                        textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface), cursorBrush = SolidColor(lucidAccent),
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { picker.firstOrNull()?.let { addPerson(it.principal) } }),
                        singleLine = true,
                    )
                }
            }
        }
        HorizontalDivider()
        // The group name field appears only from two picked people upward. Its saveable draft
        // keeps the text while the field is hidden.
        if (selectedPrincipals.size >= 2) {
            TextField(
                channelName, { channelName = it }, Modifier.fillMaxWidth(), placeholder = { Text("Group name") }, singleLine = true,
                colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent),
            )
            HorizontalDivider()
        }
        // Sections appear in this order: groups, channels, people, then actions. The key prefixes
        // keep items from different sections distinct even when a group and a channel share an id,
        // since LazyColumn keys must be unique.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            if (channels.isNotEmpty()) {
                item(key = "h:groups") { ChatNewChatHeader("Group chats") }
                items(channels, key = { "group:${it.id}" }) { ch -> ChatChannelRow(chat, ch) { chat.scope.launch { openChannel(ch, chat) } } }
            }
            if (browse.isNotEmpty()) {
                item(key = "h:channels") { ChatNewChatHeader("Channels") }
                items(browse, key = { "channel:${it.id}" }) { ch -> ChatChannelRow(chat, ch) { chat.scope.launch { openChannel(ch, chat) } } }
            }
            // The header changes wording once someone is picked, because the list then offers
            // people to add to that selection.
            item(key = "h:people") { ChatNewChatHeader(if (selectedPrincipals.isEmpty()) "People" else "Add more people") }
            items(picker, key = { "person:${it.principal}" }) { p -> ChatPersonRow(chat, p, chatNewChatStatusLine(chat, p)) { addPerson(p.principal) } }
            if (picker.isEmpty()) {
                item(key = "nobody") { Text("No matches", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(16.dp)) }
            }
            // These actions are offered only before anyone is picked. Browse pushes
            // ChatRoute.Browse onto chat.path rather than replacing it, so the route list grows by
            // one.
            if (selectedPrincipals.isEmpty()) {
                item(key = "spacer") { Spacer(Modifier.height(8.dp)) }
                item(key = "newChannel") { ChatNewChatAction("New channel", Icons.Filled.Tag) { isSheetOpen = true } }
                item(key = "browse") { ChatNewChatAction("Browse channels", Icons.Outlined.Search) { chat.path = chat.path + ChatRoute.Browse } }
            }
        }
        ChatNoteBar()
        Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
            Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                // The message field stays disabled, with a prompt to add people, until at least
                // one person is picked.
                TextField(
                    messageText, { messageText = it }, Modifier.weight(1f).focusRequester(messageFocus), enabled = selectedPrincipals.isNotEmpty(),
                    placeholder = { Text(if (selectedPrincipals.isEmpty()) "Add people first" else "Type a message") },
                    maxLines = 5,
                    shape = RoundedCornerShape(18.dp),
                    colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent, disabledIndicatorColor = Color.Transparent),
                )
                // Sending needs someone picked, no send or call already running, and text that is
                // not just whitespace.
                IconButton(
                    onClick = start,
                    enabled = selectedPrincipals.isNotEmpty() && !isSending && messageText.isNotBlank(),
                ) { Icon(Icons.AutoMirrored.Filled.Send, "Send") }
            }
        }
    }
    // The sheet's own completion callback and a dismissal both close it by clearing the same flag.
    if (isSheetOpen) ChatSheet(onDismiss = { isSheetOpen = false }) {
        ChatCreateChannelSheet { isSheetOpen = false }
    }
}

/**
 * Builds the subtitle under a person's row from presence words plus any extra text. Offline people
 * show only their out-of-office message and never their notes. Others show their notes joined by
 * "; ": words "Away" with notes ["In a meeting", "Back at 3"] give "Away: In a meeting; Back at
 * 3". With nothing extra, only the presence words are returned.
 */
internal fun chatNewChatStatusLine(chat: ChatStore, p: Person): String {
    val presence = chat.presence(p.principal)
    val notes = presence.notes(chat.statuses[p.principal]?.text)
    if (presence.state == PresenceShown.State.offline) {
        val ooo = presence.outOfOffice?.message.orEmpty()
        return if (ooo.isNotEmpty()) "${presence.words}: $ooo" else presence.words
    }
    return if (notes.isNotEmpty()) "${presence.words}: ${notes.joinToString("; ")}" else presence.words
}

@Composable
internal fun ChatNewChatHeader(title: String) {
    // Marks the text as a heading for accessibility, so screen readers can jump between sections.
    // mergeDescendants is false, so the header stays a separate node from the rows below it.
    Text(title, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp).semantics(mergeDescendants = false) { heading() }, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
}

@Composable
private fun ChatNewChatAction(text: String, icon: ImageVector, onClick: () -> Unit) {
    // The whole row is the click target. The icon has no description because the text beside it
    // already labels the action.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary); Text(text, color = MaterialTheme.colorScheme.primary)
    }
}
