/*
 * Compose views for text messaging: an unencrypted-message banner, a conversation row, a screen to
 * start a text by number, and a thread screen with bubbles and a composer. Navigation works by
 * rewriting chat.path, and both the new-message screen and its recent list swap their own last
 * entry for a ChatRoute.Sms. While shown, the thread screen sets itself as chat.openConv, loads
 * the thread and marks it read, then clears openConv on dispose only if it still holds it. Sends
 * and calls run in chat.scope, where flags block repeats and errors become a red failure line
 * above the composer.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selbelor.meet.lucidAccent
import com.selbelor.meet.core.SmsConv
import com.selbelor.meet.core.SmsMessage
import com.selbelor.meet.core.SmsNumber
import com.selbelor.meet.core.SmsThread
import com.selbelor.meet.core.SmsWords
import com.selbelor.meet.core.getLocalizedDescription

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/** A banner stating that text messages are not end-to-end encrypted. */
@Composable
fun ChatSmsNotice() {
    // mergeDescendants makes accessibility services read the icon and the sentence as one element,
    // so the banner is announced once.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .background(Color(0xFFFF9500))
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the text beside it already says the same thing.
        Icon(
            Icons.Filled.LockOpen,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Color.Black,
        )
        Text(
            "Text message (SMS). Not end-to-end encrypted.",
            color = Color.Black,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** One conversation row: a green text badge, the title and time, the snippet, and an unread badge. */
@Composable
fun ChatSmsRow(
    thread: SmsThread,
    onClick: () -> Unit,
) {
    // The whole row is the click target, and merged semantics let a screen reader announce title,
    // time, preview and badge together with the "Text message" badge description.
    Row(
        modifier =
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)
                .semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(46.dp).background(color = ChatColors.green.copy(alpha = 0.2f), shape = CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.Sms, contentDescription = "Text message", tint = ChatColors.green)
        }
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A bold title marks a thread with unread messages. weight with fill = false lets
                // a long title shrink and ellipsize without claiming space it does not need.
                Text(
                    thread.title,
                    fontWeight = if (thread.unread > 0) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The spacer takes whatever width the title leaves, which keeps the timestamp
                // flush right even for short titles.
                Spacer(Modifier.weight(1f))
                // The time takes the accent colour only while unread is above zero, matching the
                // bold title.
                Text(
                    ChatFormat.listTime(thread.lastTS),
                    color = if (thread.unread > 0) lucidAccent else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Text message", color = ChatColors.green, style = MaterialTheme.typography.labelSmall)
                Text(
                    SmsWords.preview(thread),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // No badge is drawn at zero unread, so read threads show only the preview.
                if (thread.unread > 0) ChatCountBadge(thread.unread)
            }
        }
    }
}

/** A to-field for a new text: the number is normalized on submit and opens its conversation; recent
 *  conversations are listed below. */
@Composable
fun ChatNewSmsScreen(dismiss: () -> Unit) {
    val chat = observedChat()
    val model = LocalMeetModel.current
    val phone by model.phone.collectAsState()
    // The typed number is saveable and survives configuration changes, while the error is plain
    // remembered state and starts empty again.
    var number by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf("") }

    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        ChatTopBar(title = "New text message", onBack = dismiss) {
            // The button is enabled only for non-blank input. Its submit logic is repeated in the
            // keyboard's Next action below, so a change to one must be made to both.
            TextButton(
                enabled = number.isNotBlank(),
                onClick = {
                    val normalized = SmsNumber.normalize(number, phone.line)
                    if (normalized == null) {
                        error = "Enter a phone number with its country code, like +1 941 555 0100, or a short code."
                    } else {
                        // dropLast(1) replaces this screen's route with the thread route, so going
                        // back from the thread skips the new-message screen. This relies on this
                        // screen being the last entry on the path.
                        chat.path = chat.path.dropLast(1) + ChatRoute.Sms(normalized)
                    }
                },
            ) {
                Text("Message")
            }
        }
        ChatSmsNotice()
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Any edit clears the error, so a message about an earlier input never stays under
            // newer text.
            OutlinedTextField(
                value = number,
                onValueChange = { number = it; error = "" },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("To: phone number") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                keyboardActions =
                    KeyboardActions(onNext = {
                        val normalized = SmsNumber.normalize(number, phone.line)
                        if (normalized == null) {
                            error = "Enter a phone number with its country code, like +1 941 555 0100, or a short code."
                        } else {
                            chat.path = chat.path.dropLast(1) + ChatRoute.Sms(normalized)
                        }
                    }),
            )
            // An empty string means no error, and nothing is drawn in that case.
            if (error.isNotEmpty()) {
                Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // Only the first 20 threads are listed. Tapping one replaces this screen the same way
            // a submitted number does.
            chat.sms.threads.take(20).forEach { thread ->
                ChatSmsRow(thread, onClick = { chat.path = chat.path.dropLast(1) + ChatRoute.Sms(thread.number) })
            }
        }
    }
}

/** A text conversation with one number: the unencrypted notice, the messages, a composer, and a call button
 *  when the phone can place calls. */
@Composable
fun ChatSmsThreadScreen(
    number: String,
    dismiss: () -> Unit,
) {
    val chat = observedChat()
    val model = LocalMeetModel.current
    val phone by model.phone.collectAsState()
    val conv = SmsConv.of(number)
    val messages = chat.sms.messages(number)

    // The draft is keyed by number, so each conversation starts with its own empty draft, and the
    // draft survives configuration changes. The sending, call and failure flags do not.
    var draft by rememberSaveable(number) { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var placingCall by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Keyed on number, this reruns when the screen switches to another number. openConv is set
    // before loading and marking read.
    LaunchedEffect(number) {
        chat.openConv = conv
        chat.sms.load(number)
        chat.sms.markRead(number)
    }
    // The equality check matters because another thread screen may already have claimed openConv.
    // Clearing it without the check would wipe that screen's claim.
    DisposableEffect(number) {
        onDispose {
            if (chat.openConv == conv) chat.openConv = null
        }
    }
    // Keying on messages.size scrolls to the newest message whenever one arrives. The empty check
    // avoids scrolling to index -1.
    LaunchedEffect(number, messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    // The local send is shared by the composer and each bubble's Retry. The sending flag drops
    // calls while a send is in flight, and text that SmsWords.sendable rejects is ignored. The
    // finally block resets sending however the coroutine ends.
    fun sendMessage(text: String, clearOnSuccess: Boolean) {
        if (sending || !SmsWords.sendable(text)) return
        sending = true
        failure = ""
        chat.scope.launch {
            try {
                val result = chat.sms.send(number, text)
                // send returns null on success or an error string to show. Only a composer send
                // clears the draft, so retrying an old message leaves the text being typed in
                // place.
                if (result != null) failure = result else if (clearOnSuccess) draft = ""
            } finally {
                sending = false
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        ChatTopBar(title = SmsNumber.format(number), subtitle = "Text message", onBack = dismiss) {
            // The call button appears only when the phone can place outgoing calls and the number
            // is not a short code.
            if (phone.out && !SmsNumber.isShortCode(number)) {
                IconButton(
                    enabled = !placingCall,
                    onClick = {
                        if (placingCall) return@IconButton
                        placingCall = true
                        failure = ""
                        chat.scope.launch {
                            // The call is placed first, and its handle is then used to join the
                            // room. Cancellation is rethrown so the coroutine stops normally
                            // instead of showing a failure message. Any other exception becomes
                            // the failure text.
                            try {
                                val handle = model.callPhone(number)
                                chat.joinRoom(handle, false)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                failure = getLocalizedDescription(e)
                            } finally {
                                placingCall = false
                            }
                        }
                    },
                ) {
                    Icon(Icons.Outlined.Call, contentDescription = "Place a call over the audio line")
                }
            }
        }
        ChatSmsNotice()

        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keying items by id keeps each bubble stable as messages are added. Retry resends the
            // message's text with clearOnSuccess off.
            items(messages, key = { it.id }) { message ->
                ChatSmsBubble(
                    message = message,
                    onRetry = { sendMessage(message.text, false) },
                )
            }
        }

        if (failure.isNotEmpty()) {
            Text(
                failure,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }

        // The composer is usable only when phone.sms is true. Typing clears any failure message.
        ChatSmsComposer(
            draft = draft,
            sending = sending,
            enabled = phone.sms,
            onChange = { draft = it; failure = "" },
            onSend = { sendMessage(draft, true) },
        )
    }
}

/** The draft field with its character counter and the send button. */
@Composable
private fun ChatSmsComposer(
    draft: String,
    sending: Boolean,
    enabled: Boolean,
    onChange: (String) -> Unit,
    onSend: () -> Unit,
) {
    // The limit shown is 160 until the count passes 160, then 1600. For example, a count of 150
    // reads "150 of 160", while 200 reads "200 of 1600". Only above 1600 does the counter turn
    // red.
    val count = SmsWords.length(draft)
    val limit = if (count > 160) 1600 else 160
    val overLimit = count > 1600

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            OutlinedTextField(
                value = draft,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                maxLines = 6,
                shape = RoundedCornerShape(20.dp),
                enabled = enabled,
                placeholder = { Text("Text message") },
            )
            Text(
                SmsWords.counter(draft),
                color = if (overLimit) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.End,
                modifier =
                    Modifier.fillMaxWidth().padding(start = 0.dp, top = 2.dp, end = 8.dp, bottom = 0.dp)
                        .semantics { contentDescription = "$count of $limit characters" },
            )
        }
        // Sending needs all three conditions: SMS available, no send in flight, and a draft that
        // SmsWords.sendable accepts.
        IconButton(onClick = onSend, enabled = enabled && !sending && SmsWords.sendable(draft)) {
            Icon(Icons.Outlined.Send, contentDescription = "Send as text message")
        }
    }
}

/** One text bubble: an outgoing body takes the accent, an incoming one takes surface-variant, attachments render
 *  as tappable links, the timestamp follows the bubble, and a failed send shows a Retry. */
@Composable
internal fun ChatSmsBubble(
    message: SmsMessage,
    onRetry: () -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    // inbound decides alignment and colours: incoming messages sit left on surface-variant, and
    // outgoing ones sit right on the accent.
    val inbound = message.inbound
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (!inbound) Alignment.End else Alignment.Start,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier =
                Modifier.widthIn(max = 300.dp)
                    .background(
                        if (!inbound) lucidAccent.copy(alpha = if (message.failed) 0.35f else 0.9f)
                        else MaterialTheme.colorScheme.surfaceVariant,
                        RoundedCornerShape(16.dp),
                    ).padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Empty text is skipped, so a media-only message shows just its picture links.
            if (message.text.isNotEmpty()) {
                Text(
                    message.text,
                    color = if (!inbound) androidx.compose.ui.graphics.Color.White else MaterialTheme.colorScheme.onSurface,
                )
            }
            // Each media URL becomes a tappable "Picture message" link that opens through the URI
            // handler instead of being shown inline.
            for (url in message.media) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier =
                        Modifier.clickable {
                            // runCatching swallows a failure to open the link, so a bad or
                            // unhandled URL does nothing instead of crashing the tap. The trailing
                            // Unit makes the lambda return Unit.
                            runCatching { uriHandler.openUri(url) }
                            Unit
                        },
                ) {
                    Icon(
                        Icons.Outlined.Image,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (!inbound) androidx.compose.ui.graphics.Color.White else MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        "Picture message",
                        color = if (!inbound) androidx.compose.ui.graphics.Color.White else MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
        // The timestamp sits below the bubble, outside its background, on the same side as the
        // bubble.
        Text(
            ChatFormat.messageTime(message.ts),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // A failed message shows the not-sent label from SmsWords.
        if (message.failed) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    SmsWords.notSent(message),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Retry appears only when there is text, because retrying resends message.text
                // alone and never the media.
                if (message.text.isNotEmpty()) {
                    TextButton(onClick = onRetry) { Text("Retry") }
                }
            }
        }
    }
}
