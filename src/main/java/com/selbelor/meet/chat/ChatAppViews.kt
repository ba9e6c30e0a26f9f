/*
 * Compose views that show who besides the members can read a conversation, and that let the user
 * inspect, add or remove apps, answer app workflows and dismiss notices. Data comes from the store
 * returned by observedChat() and from the shared OrgPolicyBook and ChatE2EEService flows.
 * Collecting those flows with collectAsState is what makes policy, banner or key changes recompose
 * these views. Every change is gated by an AlertDialog or a button, runs as a coroutine in
 * store.scope, and closes its sheet only after the store call returns.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.SettingsSuggest
import androidx.compose.material.icons.outlined.GppMaybe
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.selbelor.meet.chate2ee.ChatConversationApp
import com.selbelor.meet.chate2ee.ChatE2EEService
import com.selbelor.meet.chate2ee.ChatMemberKind
import com.selbelor.meet.chate2ee.ChatPC1Words
import com.selbelor.meet.chate2ee.ChatReaderInfo
import com.selbelor.meet.chate2ee.ChatSlashCommand
import com.selbelor.meet.chate2ee.OrgPolicyBook
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.views.FormRow
import com.selbelor.meet.views.FormSection
import com.selbelor.meet.views.LabeledContent
import com.selbelor.meet.views.formSection
import kotlinx.coroutines.launch

/**
 * Chat views for conversation apps and end-to-end encryption: the
 * "Also readable by:" banner, reader and add-app sheets, app message
 * extras, composer app lines, person devices and account notices.
 */

// ---------------------------------------------------------------------------
// "Also readable by:" banner (includes bridged DM notice)
// ---------------------------------------------------------------------------

@Composable
fun ChatReadersBanner(key: ChatConvKey) {
    // Both flow values are collected only so they can key the block below. A new policy version or
    // banner set throws away and rebuilds the reader list.
    val store = observedChat()
    val version by OrgPolicyBook.shared.versionFlow.collectAsState()
    val unusable by store.e2ee.bannersFlow.collectAsState()
    var infoFor by remember { mutableStateOf<ChatReaderInfo?>(null) }

    // Rebuilt whenever the policy version or the e2ee banners change.
    androidx.compose.runtime.key(version, unusable) {
        // Linked readers are dropped here, so the banner lists only readers that are not linked.
        val readers = store.readers(key).filter { !it.linked }
        // readerBanners is called only once the e2ee service reports ready. Before that the list
        // stays empty and no e2ee notes appear.
        val banners = if (store.e2ee.ready) store.e2ee.readerBanners(key) else emptyList()
        // A bridged DM notice exists only for channel conversations. It is null when the channel
        // is missing from store.channels or has no bridgedDM.
        val bridged = if (key.scope == ChatConvKey.Scope.channel)
            (store.channels[key.target])?.bridgedDM else null

        // With no readers, no banners and no bridge, nothing is drawn. A plain DM before e2ee is
        // ready renders an empty banner. The reader sheet below sits outside this block and can
        // still show.
        if (!(readers.isEmpty() && banners.isEmpty() && bridged == null)) {
            // Text colours read LocalContentColor.current, and Icon tints default to it, so the
            // lock icon and the plain lines all pick up onSurfaceVariant. The orange icons set
            // their tint explicitly.
            CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Bridged DM notice.
                    if (bridged != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The icon has a null content description because the header text
                            // beside it carries the meaning.
                            Icon(Icons.Filled.LockOpen, null,
                                modifier = Modifier.size(14.dp), tint = ChatColors.orange)
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = bridged.header,
                                color = LocalContentColor.current,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    if (readers.isNotEmpty()) {
                        // Merging descendants makes a screen reader announce the lock and the
                        // heading as one element.
                        Row(
                            modifier = Modifier.semantics(mergeDescendants = true) {},
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The 6dp orange dot is pinned to the lock's top-right corner and
                            // shifted 3dp right and 2dp up. This makes it stick out past the 14dp
                            // icon's edge.
                            Box {
                                Icon(Icons.Filled.Lock, null, modifier = Modifier.size(14.dp))
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .offset(x = 3.dp, y = (-2).dp)
                                        .size(6.dp)
                                        .background(ChatColors.orange, CircleShape)
                                )
                            }
                            Spacer(Modifier.width(4.dp))
                            Text(
                                text = "End-to-end encrypted. Also readable by:",
                                color = LocalContentColor.current,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Each reader name is tappable. The tap sets infoFor, and that opens the
                        // reader sheet at the end of this function.
                        for (r in readers) {
                            Text(
                                text = r.display,
                                modifier = Modifier
                                    .clickable { infoFor = r }
                                    .semantics {
                                        // This replaces the click's accessibility label with a
                                        // description of what happens. Returning true reports the
                                        // action as handled.
                                        onClick("Shows who runs it and what it reads") {
                                            infoFor = r; true
                                        }
                                    }
                                    .padding(vertical = 2.dp),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // Banners are plain strings from readerBanners and have no tap action.
                    for (b in banners) {
                        Text(
                            text = b,
                            color = LocalContentColor.current,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }

    // infoFor is remembered outside the keyed block, so a policy or banner change does not close
    // an open sheet. Copying it to a local val allows the smart cast to non-null.
    val info = infoFor
    if (info != null) {
        // Dismissing the sheet and pressing Done inside it both clear infoFor, and that removes
        // the sheet.
        ChatSheet({ infoFor = null }) {
            ChatReaderSheet(info, key) { infoFor = null }
        }
    }
}

// ---------------------------------------------------------------------------
// Reader details sheet
// ---------------------------------------------------------------------------

@Composable
fun ChatReaderSheet(reader: ChatReaderInfo, key: ChatConvKey, dismiss: () -> Unit) {
    // The store supplies the coroutine scope and the removeApp call used by the confirmation
    // dialog.
    val store = observedChat()
    var confirmRemove by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth()) {
        // The bar title is the reader's display name. Its "Done" button only dismisses and changes
        // nothing.
        ChatSheetBar(
            reader.display,
            null,
            confirm = "Done",
            onConfirm = dismiss
        )
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            formSection {
                LabeledContent("Kind", reader.kindWord)
                LabeledContent("Organization", reader.orgLabel)
                // The "Runs on" row is skipped when the host is an empty string.
                if (reader.host.isNotEmpty()) LabeledContent("Runs on", reader.host)
                // The linked text takes precedence. Otherwise the "reads since" text shows only
                // when since is above zero, so since of 0 shows neither line.
                if (reader.linked) {
                    Text(
                        text = ChatPC1Words.linkedBanner(reader.name, reader.orgLabel),
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                } else if (reader.since > 0) {
                    Text(
                        text = ChatPC1Words.readsSince(reader.since),
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                }
            }
            // Removal is offered only for app readers in channel conversations. People, other
            // kinds and any non-channel scope get no remove row.
            if (reader.kind == ChatMemberKind.app && key.scope == ChatConvKey.Scope.channel) {
                formSection {
                    FormRow(
                        label = ChatPC1Words.removeTitle(reader.name),
                        color = MaterialTheme.colorScheme.error,
                        onClick = { confirmRemove = true }
                    )
                }
            }
        }
    }
    // The dialog closes before the removal starts. The sheet is dismissed only after removeApp
    // returns, so if it throws, the sheet stays open.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text(ChatPC1Words.removeConfirm(reader.name)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false
                    store.scope.launch { store.removeApp(reader, key); dismiss() }
                }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) { Text("Cancel") }
            }
        )
    }
}

// ---------------------------------------------------------------------------
// Add-an-app sheet
// ---------------------------------------------------------------------------

@Composable
fun ChatAddAppSheet(key: ChatConvKey, dismiss: () -> Unit) {
    // pending holds the entry the user tapped. It is kept until the confirmation dialog is
    // accepted or cancelled.
    val store = observedChat()
    var pending by remember { mutableStateOf<ChatConversationApp?>(null) }
    // addableApps is re-evaluated on every recomposition of this sheet.
    val apps = store.addableApps(key)

    Column(modifier = Modifier.fillMaxWidth()) {
        ChatSheetBar("Add an app", onCancel = dismiss)
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            formSection {
                // An empty list shows an explanation instead of leaving the section blank.
                if (apps.isEmpty()) {
                    Text(
                        text = "No apps can be added here. Apps come from your organization's policy.",
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // A divider goes before every entry except the first. Three apps give two
                // dividers.
                apps.forEachIndexed { i, entry ->
                    if (i > 0) HorizontalDivider()
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { pending = entry }
                            .padding(vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // The title reads as the app name followed by its org label, for example
                        // "Bot (Acme app)".
                        Text("${entry.app.name} (${entry.orgLabel} app)",
                            style = MaterialTheme.typography.bodyLarge)
                        if (entry.app.description.isNotEmpty()) {
                            Text(entry.app.description,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall)
                        }
                        // readsEverything picks the scope text here and also picks which body text
                        // the confirmation dialog shows.
                        Text(
                            text = if (entry.app.readsEverything) "Reads every message" else
                                "Gets messages that mention it",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            }
        }
    }

    // pending is cleared before the launch, so the dialog vanishes at once. The sheet closes only
    // after addApp finishes.
    pending?.let { entry ->
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text(ChatPC1Words.addTitle(entry.app.name)) },
            text = {
                Text(
                    if (entry.app.readsEverything)
                        ChatPC1Words.addEveryMessageBody(entry.app.name, entry.orgLabel, entry.app.host)
                    else
                        ChatPC1Words.addMentionsBody(entry.app.name, entry.orgLabel, entry.app.host)
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    pending = null
                    store.scope.launch { store.addApp(entry, key); dismiss() }
                }) { Text("Add ${entry.app.name}") }
            },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("Cancel") } }
        )
    }
}

// ---------------------------------------------------------------------------
// Message extras: used-by line, workflow status and buttons
// ---------------------------------------------------------------------------

/** Extras rendered under an app-authored message. */
@Composable
fun ChatAppMessageExtras(message: ChatMessage, key: ChatConvKey) {
    // usedByLine returning null omits the line, so messages without one show only the workflow
    // parts.
    val store = observedChat()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        store.usedByLine(message, key)?.let { line ->
            Text(line,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        // A local copy of message.workflow lets the null check smart-cast it for the rest of the
        // block.
        val workflow = message.workflow
        if (workflow != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.SettingsSuggest, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                // The workflow builds its own line and is given a lookup that turns ids into
                // display names through the store.
                Text(
                    text = workflow.line { id -> store.displayName(id) },
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Buttons appear only while the workflow is asking, has buttons, and its ask id is not
            // in closedAsks for this conversation. Once the store lists the ask as closed, the
            // buttons disappear.
            if (workflow.state == "ask" && workflow.buttons.isNotEmpty() &&
                !store.closedAsks(key).contains(workflow.ask)
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (btn in workflow.buttons) {
                        // Each button sends its own label text as the answer, together with the
                        // message and the conversation key.
                        OutlinedButton(
                            onClick = {
                                store.scope.launch { store.answerWorkflow(btn, message, key) }
                            },
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                        ) { Text(btn, style = MaterialTheme.typography.labelMedium) }
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Slash-command chooser + mention notices
// ---------------------------------------------------------------------------

/** Rendered above the composer: slash-command choices and mention notices. */
@Composable
fun ChatComposerAppLines(
    key: ChatConvKey,
    text: String,
    mentions: List<String>,
    pick: (ChatSlashCommand.Choice) -> Unit
) {
    // Choices and mention lines are recomputed from the current composer text and mentions on each
    // recomposition.
    val store = observedChat()
    val choices = store.slashChoices(text, key)
    val lines = store.mentionLines(mentions, key)

    Column(modifier = Modifier.fillMaxWidth()) {
        // At most six slash choices are listed, and any beyond the sixth are not shown.
        for (choice in choices.take(6)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { pick(choice) }
                    .semantics(mergeDescendants = true) {
                        // The accessibility label states that the command goes privately to the
                        // app. The lambda returns true after calling pick.
                        onClick("Sends this command privately to the app") {
                            pick(choice); true
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                // The usage is appended after one space only when it is non-empty. A trigger
                // "/deploy" with usage "<env>" gives "/deploy <env>", and an empty usage leaves
                // "/deploy".
                Text(
                    text = choice.trigger +
                        if (choice.command.usage.isEmpty()) "" else " ${choice.command.usage}",
                    style = MaterialTheme.typography.bodyMedium,
                    fontFamily = FontFamily.Monospace
                )
                // The second line names the app and its org. A colon and the command's description
                // follow only when the description is non-empty.
                Text(
                    text = "${choice.app.app.name} (${choice.app.orgLabel} app)" +
                        if (choice.command.description.isEmpty()) "" else ": ${choice.command.description}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Each mention line gets an orange warning icon.
        for (line in lines) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Outlined.WarningAmber, null,
                    modifier = Modifier.size(16.dp), tint = ChatColors.orange)
                Spacer(Modifier.width(6.dp))
                Text(
                    text = line,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Verified devices of one principal
// ---------------------------------------------------------------------------

@Composable
fun ChatPersonDevicesSection(principal: String) {
    // The store supplies both the e2ee service and the device labels used below.
    val store = observedChat()
    // Read so that key changes recompose this section.
    store.e2ee.keysVersionFlow.collectAsState().value
    // verifiedBundles is queried only when e2ee is ready. Otherwise the list is empty.
    val bundles = if (store.e2ee.ready) store.e2ee.verifiedBundles(principal) else emptyList()
    // The early return drops the whole "Devices" section, header included, when there are no
    // verified bundles.
    if (bundles.isEmpty()) return
    FormSection("Devices") {
        for (b in bundles) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp)
                    .semantics(mergeDescendants = true) {},
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the device label take the free width, which pushes the SSO note
                // to the row's end.
                Text(store.e2ee.deviceLabel(b.device), modifier = Modifier.weight(1f))
                if (store.e2ee.addedBySSO(b)) {
                    Text("added by SSO",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Account-level notices
// ---------------------------------------------------------------------------

/**
 * Account-level notices: those of the e2ee service and those of the
 * organization policy book. Each one can be dismissed.
 */
@Composable
fun ChatAccountNotices() {
    // Both sources are shared singletons rather than the observed store.
    val e2ee = ChatE2EEService.shared
    val book = OrgPolicyBook.shared
    val banners by e2ee.bannersFlow.collectAsState()
    val policyNotices by book.noticesFlow.collectAsState()
    // Read so that banner changes recompose the notices.
    banners
    // accountNotices is read as a plain property. Only the banners read above causes a
    // recomposition when it changes.
    val signedOut = e2ee.accountNotices
    // When neither source has a notice, nothing is drawn, not even the padded column.
    if (signedOut.isEmpty() && policyNotices.isEmpty()) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // E2EE notices come first and policy notices after them. Each dismiss goes back to the
        // source its notice came from.
        for (n in signedOut) AccountNotice(n) { e2ee.dismissAccountNotice(n) }
        for (n in policyNotices) AccountNotice(n) { book.dismiss(n) }
    }
}

/**
 * A single dismissible notice row: an orange shield icon, the text, and a close button that calls
 * the given dismiss callback.
 */
@Composable
private fun AccountNotice(text: String, dismiss: () -> Unit) {
    // The background is applied before the padding, so the tinted rounded box includes the 10dp
    // inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                ChatColors.orange.copy(alpha = 0.12f),
                RoundedCornerShape(10.dp)
            )
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(Icons.Outlined.GppMaybe, null, modifier = Modifier.size(20.dp), tint = ChatColors.orange)
        // The text takes the remaining width, and the Top alignment keeps the icon and the close
        // button at the top when the text wraps.
        Text(text, modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall)
        // The close button is shrunk to 24dp and runs the dismiss lambda that the caller supplied.
        IconButton(onClick = dismiss, modifier = Modifier.size(24.dp)) {
            Icon(Icons.Filled.Close, null)
        }
    }
}
