/*
 * Builds the in-call room chat sheet from several sources: the call engine's message, room and
 * join-time flows, the file transfer list, catch-up requests, polls and caption settings. It
 * recomposes as any of them change. Sending goes through send, which trims the draft; when someone
 * in the call is outside the end-to-end encrypted chat, send either refuses under org policy or
 * opens a consent dialog once per stay, and only then does sendNow call the engine. Consent is
 * kept in the RoomChatGuestConsent object as a room-and-join-time key, so it outlives the sheet
 * but is asked for again after a new join. Failures from sends, reactions and chat lines all land
 * in one shared error line.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.selbelor.meet.call.CallE2EE
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.CallStage
import com.selbelor.meet.call.ChatLine
import com.selbelor.meet.captions.CaptionTranslator
import com.selbelor.meet.captions.CatchUpService
import com.selbelor.meet.chat.ChatPollComposer
import com.selbelor.meet.chate2ee.ChatE2EEPolicy
import com.selbelor.meet.chate2ee.ChatE2EEService
import com.selbelor.meet.chate2ee.ChatE2EEWords
import com.selbelor.meet.chate2ee.ChatPC1Words
import com.selbelor.meet.chate2ee.OrgPolicyBook
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.files.AttachButton
import com.selbelor.meet.files.FileTransfer
import com.selbelor.meet.files.TransferRow
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch

object RoomChatView {
    val palette = listOf("👍", "❤️", "😂", "😮", "😢", "👏", "🎉", "🙏", "👀", "✅")
    /**
     * Formats a chat timestamp as a short local time in the device's time zone; zero or negative
     * values give an empty string.
     */
    fun time(ts: Double): String {
        if (ts <= 0) return ""
        // Values above 1e12 are taken as milliseconds and smaller ones as seconds. For example,
        // 1.7e9 is multiplied by 1000 to give 1.7e12 ms, while 1.7e12 is used as is.
        val ms = if (ts > 1e12) ts else ts * 1000
        return DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .format(Instant.ofEpochMilli(ms.toLong()).atZone(ZoneId.systemDefault()))
    }
}

/** The in-call **room chat** sheet: the E2EE notice, pending catch-up
 *  requests, a scrolling list of messages and file transfers, and a
 *  composer. Sending while a guest is in the call asks for consent once
 *  per stay, unless the org requires end-to-end encryption. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomChatView(
    engine: CallEngine,
    model: MeetModel,
    files: FileTransfer,
    catchUp: CatchUpService,
    onDismiss: () -> Unit,
) {
    val stage = CallStage.shared
    val e2ee = ChatE2EEService.shared
    val captions = CaptionTranslator.shared
    // Sends, reactions and catch-up answers are launched in this scope, so they are cancelled when
    // the sheet leaves composition.
    val scope = rememberCoroutineScope()

    // Each collected flow is a recomposition trigger, and its value is read again on every pass.
    val lines by engine.lines.collectAsState()
    val room by engine.room.collectAsState()
    val joinedAt by engine.joinedAt.collectAsState()
    val transfers by files.items.collectAsState()
    val me by model.identity.collectAsState()
    val asks by e2ee.catchUpAsksFlow.collectAsState()
    val missed by catchUp.missedIDs.collectAsState()
    val polls by stage.polls.collectAsState()
    // Read so the sheet recomposes when the stage changes.
    stage.stage.collectAsState().value
    val showOriginal by captions.showOriginal.collectAsState()
    val clipboard = LocalClipboardManager.current

    // draft is cleared only after a successful send. sending blocks a second send while one is in
    // flight. error holds the most recent failure from sending, reacting or a chat line.
    var draft by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // The "Create a poll" sheet opened from the composer row.
    var showPollSheet by remember { mutableStateOf(false) }
    // THIS stay's one-time guest consent prompt.
    var consent by remember { mutableStateOf(false) }

    // With no identity, the email is an empty string; it is passed to each line item.
    val myEmail = me?.email ?: ""
    // The consent stay key (`"<room>|<join time>"`, in seconds).
    val stayKey = "${room}|${(joinedAt ?: 0L) / 1000.0}"
    val listState = rememberLazyListState()
    // Someone in the call isn't in the end-to-end encrypted chat right now.
    fun guestHere() = !CallE2EE.shared.everyoneInChat

    // Keyed on the message count, so adding or removing a message scrolls to the last chat line.
    // Transfers listed after the lines are not scrolled to, and an empty list skips scrolling.
    LaunchedEffect(lines.size) {
        if (lines.isNotEmpty()) {
            listState.animateScrollToItem(lines.size - 1)
        }
    }

    // Runs the send without any guest or policy check, so callers must go through send or the
    // consent dialog. Exceptions become the error text, and sending is reset afterwards.
    fun sendNow(t: String) {
        sending = true; error = ""
        scope.launch {
            try {
                engine.sendChat(t)
                draft = ""
            } catch (e: Exception) {
                error = e.message ?: e.toString()
            }
            sending = false
        }
    }

    // With a guest in the call, sending needs this stay's consent first
    // (and is refused outright when the org requires encryption).
    fun send(text: String) {
        val t = text.trim()
        // Whitespace-only text is dropped, and a new send while one is already in flight is
        // ignored rather than queued.
        if (t.isEmpty() || sending) return
        // guestHere reads CallE2EE at call time rather than through a collected flow, so the check
        // reflects the moment of sending.
        if (guestHere()) {
            if (ChatE2EEPolicy.required) {
                error = "Your organization does not allow sending in conversations " +
                    "that are not end-to-end encrypted"
                return
            }
            // The stored key must match this stay exactly. For room r joined at 1234567 ms the key
            // is r|1234.567, and a missing join time gives r|0.0. A mismatch opens the dialog and
            // returns without sending.
            if (RoomChatGuestConsent.stay != stayKey) {
                consent = true
                return
            }
        }
        sendNow(t)
    }

    // Reactions go to the engine by line id, and a failure lands in the shared error text.
    fun react(l: ChatLine, emoji: String) {
        scope.launch {
            try {
                engine.react(l.id, emoji)
            } catch (e: Exception) {
                error = e.message ?: e.toString()
            }
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Chat in ${stage.currentBreakoutRoom?.name ?: room}", maxLines = 1) },
                navigationIcon = {
                    if (captions.on) {
                        // The toggle appears only while captions are on. It flips the shared
                        // showOriginal flow, which is also collected above.
                        TextButton(onClick = { captions.showOriginal.value = !showOriginal }) {
                            Text(if (showOriginal) "Show translated" else "Show original")
                        }
                    }
                },
                actions = { TextButton(onClick = onDismiss) { Text("Close") } },
            )
        },
    ) { inner ->
        Column(modifier = Modifier.padding(inner).fillMaxSize().imePadding()) {
            Box(modifier = Modifier.padding(vertical = 6.dp)) { E2EEChatNotice() }
            run {
                val own = OrgPolicyBook.shared.own
                // The not-archived notice appears only when this org's own policy has an archive
                // setting.
                if (own?.archive != null) {
                    Text(
                        ChatPC1Words.callChatNotArchived(own.label),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
            }
            // Pending catch-up requests from people joining the chat.
            for (ask in asks) {
                Column(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // An empty host name is shown as Someone, and the joiner is named by their
                    // principal.
                    Text(
                        ChatE2EEWords.catchUpAsk(
                            if (ask.host.isEmpty()) "Someone" else ask.host,
                            ask.joiner.principal,
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Share and Not now pass true or false for the same request to
                        // answerCatchUp, each in the sheet's scope.
                        Button(onClick = { scope.launch { e2ee.answerCatchUp(ask, true) } }, content = ComposableSingletonsRoomChatView.shareText)
                        OutlinedButton(onClick = { scope.launch { e2ee.answerCatchUp(ask, false) } }, content = ComposableSingletonsRoomChatView.notNowText)
                    }
                }
            }
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The placeholder is an extra item that appears only when there are no messages,
                // even if transfers are listed.
                if (lines.isEmpty()) {
                    item {
                        Text(
                            "No messages yet",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Items are keyed by line id, so each line's remembered reactionsOpen flag follows
                // its message when the list changes. Line ids and transfer keys share one key
                // space in this list and must not repeat.
                items(lines, key = { it.id }) { line ->
                    var reactionsOpen by remember { mutableStateOf(false) }
                    ChatLineItem(
                        line = line,
                        myEmail = myEmail,
                        stage = stage,
                        captions = captions,
                        missed = line.id in missed,
                        poll = polls[line.id],
                        reactionsOpen = reactionsOpen,
                        onReactionsOpen = { reactionsOpen = it },
                        onCopy = { clipboard.setText(AnnotatedString(line.text)) },
                        onReact = { emoji -> react(line, emoji) },
                        onError = { error = it },
                    )
                }
                items(transfers, key = { it.key }) { item -> TransferRow(item, files) }
            }
            if (error.isNotEmpty()) {
                Text(
                    error,
                    color = Color.Red,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
            // The compose row: attach, poll, text field, send.
            Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                AttachButton(files)
                IconButton(onClick = { showPollSheet = true }, content = ComposableSingletonsRoomChatView.pollIcon)
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f),
                    placeholder = ComposableSingletonsRoomChatView.messagePlaceholder,
                    maxLines = 4,
                )
                IconButton(onClick = { send(draft) }, enabled = !sending && draft.trim().isNotEmpty(), content = ComposableSingletonsRoomChatView.sendIcon)
            }
        }
    }
    // If pollContext returns null, the sheet opens with no content and closes only on dismissal.
    if (showPollSheet) {
        ModalBottomSheet(onDismissRequest = { showPollSheet = false }) {
            stage.pollContext()?.let { ctx ->
                ChatPollComposer(
                    context = ctx,
                    onCreated = { stage.pollCreated(it) },
                    onDismiss = { showPollSheet = false },
                )
            }
        }
    }
    // Confirming records this stay's key before sending, so later sends in the same stay skip the
    // dialog. It sends the current draft, trimmed. Cancel leaves the draft untouched.
    if (consent) {
        AlertDialog(
            onDismissRequest = { consent = false },
            title = { Text("A guest is in this meeting") },
            text = ComposableSingletonsRoomChatView.guestWarningText,
            confirmButton = {
                TextButton(onClick = {
                    consent = false
                    RoomChatGuestConsent.stay = stayKey
                    sendNow(draft.trim())
                }, content = ComposableSingletonsRoomChatView.consentSendText)
            },
            dismissButton = {
                TextButton(onClick = { consent = false }, content = ComposableSingletonsRoomChatView.consentCancelText)
            },
        )
    }
}
