/*
 * Renders a single chat message as a Compose row, along with the menus, dialogs and sheets that
 * act on it. ChatMessageRow places an avatar or spacers beside a column holding the header, pin
 * banner, Bubble, extras, reactions, thread summary and StatusLine. It keeps one remembered flag
 * per popup, and MessageMenu sets those flags through callbacks. Message text goes through
 * MessageText, which cuts out custom emoji, and then through attributed, which adds link spans
 * from chatTextLinks and mention styles. Store actions are launched on store.scope, and
 * translation runs through ChatTranslator.shared, whose job a LaunchedEffect starts once the
 * message is in the working state.
 */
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
import java.time.Instant
import android.util.Patterns
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import com.selbelor.meet.core.ChatPoll
import com.selbelor.meet.lucidAccent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.text.style.TextOverflow
import com.selbelor.meet.chate2ee.ChatPC1Words
import com.selbelor.meet.core.ChatBridge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontStyle
import com.selbelor.meet.chate2ee.ChatE2EEMark
import com.selbelor.meet.chate2ee.ChatE2EEMarkLabel
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.runtime.key
import com.selbelor.meet.chate2ee.ChatE2EEWords
import androidx.compose.ui.platform.LocalUriHandler
import com.selbelor.meet.core.ChatLinkPreview
import java.net.URI
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.widthIn
import com.selbelor.meet.LucidAccent
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MenuDefaults
import androidx.compose.ui.graphics.vector.ImageVector
import com.selbelor.meet.core.ChatBridgeLink
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.State

/**
 * One chat message row: avatar, header, pin line, bubble, extras, reactions, thread info and
 * status line, with its long-press menu, delete dialog and sheets.
 *
 * Draws the menu and the confirm dialog and sheets for one message. Each popup's flag lives in
 * this row's composition and is lost when the row leaves it.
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
    // The store supplies the current user (store.me), display names and the coroutine scope that
    // the actions below launch on, so those coroutines are not cancelled when this row leaves
    // composition.
    val store = observedChat()
    val haptic = LocalHapticFeedback.current
    // Each flag gates one popup drawn after the Box. MessageMenu gets lambdas that set showEmoji,
    // showForward, showDelete and showRemind, while showInfo and showShare are only read and
    // cleared in this function.
    var showDelete by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }
    var showShare by remember { mutableStateOf(false) }
    var showForward by remember { mutableStateOf(false) }
    var showRemind by remember { mutableStateOf(false) }
    var showEmoji by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // The message counts as the user's own when its sender id equals store.me. mentionedMe is true
    // when store.me is among the message's mention ids.
    val mine = message.from == store.me
    val mentionedMe = store.me in message.mentions
    // canAct is false while the message is pending or failed. A deleted message stays actionable
    // only in a headerless row, so a deleted row with a header can't open the menu. A deleted
    // headerless row opens a menu that shows only the disabled time item, because MessageMenu
    // returns early.
    val canAct = !message.pending && !message.failed && (!showHeader || !message.isDeleted)

    // Without the header, who/when is exposed to accessibility services as the state description.
    val stateLabel = if (showHeader) "" else {
        "${if (mine) "You" else store.displayName(message.from)}, " + ChatFormat.messageTime(message.ts)
    }
    // The Box wraps both the Row and the DropdownMenu so the menu is anchored to this message's
    // bounds.
    Box(modifier = modifier.fillMaxWidth()) {
        // The Row carries the long-press gesture and the accessibility actions for the whole
        // message, not just the bubble.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = if (showHeader) 8.dp else 1.dp)
                // Long-press opens the message menu.
                .pointerInput(canAct) {
                    // Passing canAct as the pointerInput key restarts this detector whenever
                    // canAct changes, so the long-press handler never sees an out-of-date value.
                    // Only long-press is handled, so taps go to the children's own clickables.
                    detectTapGestures(onLongPress = { _ ->
                        if (canAct) {
                            // Haptic feedback is given only when the menu can actually open.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            menuOpen = true
                        }
                    })
                }
                .semantics {
                    // Custom actions expose reply and react to accessibility services.
                    if (stateLabel.isNotEmpty()) stateDescription = stateLabel
                    // Each custom action lambda returns true to report that it handled the
                    // request. The thumbs-up reaction is launched on store.scope rather than run
                    // inline.
                    customActions = listOf(
                        CustomAccessibilityAction("Reply") { actions.reply(message); true },
                        CustomAccessibilityAction("React with thumbs up") {
                            store.scope.launch { reactWithThumbsUp(store, message, key) }; true
                        },
                    )
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Own messages get a 48dp leading spacer and others get a 48dp trailing one (see
            // below), so bubbles lean toward their sender's side. Headerless rows from others use
            // a 32dp spacer, the same width as the avatar, so consecutive bubbles stay aligned.
            if (mine) Spacer(Modifier.width(48.dp))
            else if (showHeader) ChatPersonAvatar(message.from, 32.dp)
            else Spacer(Modifier.width(32.dp).height(1.dp))

            // weight(1f) gives the column all the width left after the spacers and avatar. End
            // alignment pushes own messages' contents to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
            ) {
                // Marker for messages missing before this one.
                if (message.missingBefore > 0) ChatE2EEGap(message.missingBefore)
                // The header appears only on the first message of a group; grouped rows rely on
                // stateLabel for who and when.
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
                        // The banner names whoever pinned the message by first name.
                        Text(
                            "Pinned by ${store.firstName(pin.by)}",
                            style = MaterialTheme.typography.labelSmall,
                            color = ChatColors.orange,
                        )
                    }
                }
                // mentionedMe is passed so the bubble can use the red mention tint and leading
                // bar.
                Bubble(message, key, mine, mentionedMe, actions)
                // Extras for messages tied to a workflow or used by an app.
                if (message.workflow != null || message.usedBy != null) {
                    // Workflow and app extras are drawn whenever either field is set, below the
                    // bubble and above reactions.
                    ChatAppMessageExtras(message, key)
                }
                // Sender-only list of members the message was not sent to.
                if (mine && message.notSentTo.isNotEmpty()) ChatE2EENotSent(message.notSentTo)
                // The reaction chips are skipped entirely when the message has no reactions.
                if (message.reactions.isNotEmpty()) Reactions(message, key, mine)
                // The thread summary is shown only for a top-level message that has replies, and
                // only outside a thread view. Inside a thread, the replies are already listed.
                if (!inThread && message.thread == null && message.replies > 0) {
                    ThreadSummary(message, actions)
                }
                // Marks thread replies that were also posted to the channel.
                if (!inThread && message.thread != null && message.alsoChannel) {
                    // This label appears for thread replies also sent to the channel when they are
                    // viewed in the channel list, not inside the thread.
                    Text(
                        "Replied in a thread",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The status line is always composed. It decides for itself whether anything
                // shows: sending, failure, bridge lines or seen.
                StatusLine(message, key, mine)
            }
            if (!mine) Spacer(Modifier.width(48.dp))
        }

        // Requiring canAct as well as menuOpen hides the menu right away if the message turns
        // pending or failed while the menu is open.
        DropdownMenu(expanded = menuOpen && canAct, onDismissRequest = { menuOpen = false }) {
            // The callbacks are remembered without keys. They only write this row's delegated
            // state, so one instance per composition is enough, and MessageMenu receives the same
            // lambda objects on every recomposition.
            MessageMenu(
                message, key, showHeader, inThread, mine, actions,
                remember { { menuOpen = false } },
                remember { { showEmoji = true } },
                remember { { showForward = true } },
                remember { { showDelete = true } },
                remember { { showRemind = true } },
            )
        }
    }

    // The delete confirmation dialog is composed only while showDelete is set. MessageMenu sets it
    // through deleteAsk.
    if (showDelete) {
        // A non-null holdWords becomes the dialog body. A null value leaves the text slot empty.
        val holdWords = store.deleteHoldWords(key)
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton(remember(store, message, key) {
                    {
                        // The delete is launched on store.scope and the dialog closes at once,
                        // without waiting for the outcome. The lambda is remembered per store,
                        // message and key, so it always deletes the message this row currently
                        // shows.
                        store.scope.launch { deleteMessage(store, message, key) }
                        showDelete = false
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton({ showDelete = false }) { Text("Cancel") } },
            title = { Text("Delete message?") },
            text = if (holdWords != null) {
                { Text(holdWords) }
            } else {
                // Passing null instead of an empty composable makes AlertDialog omit the text area
                // altogether.
                null
            },
        )
    }
    // The info sheet shows MessageInfoContent for this message and closes by clearing showInfo.
    if (showInfo) ChatSheet(onDismiss = { showInfo = false }) { MessageInfoContent(message, key) }
    // The share and forward sheets get a close callback so their content can dismiss itself once
    // it finishes.
    if (showShare) ChatSheet(onDismiss = { showShare = false }) {
        ShareContent(store, message, key) { showShare = false }
    }
    if (showForward) ChatSheet(onDismiss = { showForward = false }) {
        ForwardContent(store, message, key) { showForward = false }
    }
    // The remind sheet opens when the menu's custom reminder choice can't compute a due time on
    // its own.
    if (showRemind) {
        ChatSheet(onDismiss = { showRemind = false }) {
            // The allowed range comes from ChatTimeSheet.reminderRange() and is recomputed on each
            // composition of the sheet.
            val range = ChatTimeSheet.reminderRange()
            // Default reminder time: one hour from now.
            val initial = Instant.now().plusSeconds(3600L)
            ChatTimeSheet(
                "Remind me",
                "Remind me",
                range = range,
                initial = initial,
                onPick = remember(store, message, key) { { due: Instant -> store.remind(message, key, due) } },
                onDismiss = remember { { showRemind = false } },
            )
        }
    }

    // The emoji sheet lets the user pick any reaction. The picker is given onDismiss to close the
    // sheet.
    if (showEmoji) {
        ChatSheet(onDismiss = { showEmoji = false }) {
            ChatEmojiPicker(
                onPick = remember(store, message, key) {
                    { e: String ->
                        store.scope.launch { store.react(message, key, e) }
                        // The trailing Unit gives the lambda the type (String) -> Unit instead of
                        // returning the Job from launch.
                        Unit
                    }
                },
                onDismiss = remember { { showEmoji = false } },
            )
        }
    }
}

/**
 * ChatPollCard reports a changed poll through this function. It replaces the poll on the stored
 * copy of the message, which is found by key and message id.
 */
private fun messageContentUpdatePoll(store: ChatStore, key: ChatConvKey, message: ChatMessage, updated: ChatPoll) {
    store.update(key, message.id) { m -> m.poll = updated }
}

/**
 * Builds the message body as an AnnotatedString with custom emoji inlined as images, plus links
 * and mention styles.
 */
@Composable
private fun MessageText(message: ChatMessage, color: Color) {
    val store = observedChat()
    val accent = lucidAccent
    // The text is split into plain segments and emoji segments, using the store's known custom
    // emoji names.
    val segments = ChatEmojiText.segments(message.text, store.knownEmoji)
    // The images map is rebuilt on every composition and keyed by "emoji:<name>". It becomes the
    // inlineContent for Text, so each id used below must have an entry here.
    val images = HashMap<String, InlineTextContent>()
    // Building inline content is needed only when at least one emoji segment exists. Otherwise the
    // whole text is attributed in one pass.
    val annotated = if (segments.any { it is ChatEmojiText.Segment.Emoji }) {
        // A message made only of emoji gets the larger wholeSize; mixed text uses textSize for
        // every emoji.
        val emojiSize = if (ChatEmojiText.isWhole(segments)) ChatEmojiText.wholeSize else ChatEmojiText.textSize
        buildAnnotatedString {
            segments.forEach { segment ->
                when (segment) {
                    is ChatEmojiText.Segment.Text -> {
                        // Each text segment is attributed on its own, so link and mention offsets
                        // are computed within that segment before it is appended.
                        append(
                            attributed(
                                segment.text,
                                message,
                                store,
                                accent,
                            ),
                        )
                    }
                    is ChatEmojiText.Segment.Emoji -> {
                        // A null image means no bitmap is available for this name at this size.
                        val bmp = store.emojiImage(segment.name, emojiSize)
                        if (bmp != null) {
                            // One InlineTextContent is created per distinct name. For example,
                            // ":wave: hi :wave:" adds two inline placeholders that share the
                            // single "emoji:wave" entry.
                            val id = "emoji:${segment.name}"
                            // The shortcode is the alternate text for the placeholder, so copying
                            // or reading the text yields ":name:".
                            appendInlineContent(id, ":${segment.name}:")
                            if (id !in images) {
                                // Converting the bitmap outside the content lambda means the
                                // conversion happens once per name, not on every draw.
                                val image = bmp.asImageBitmap()
                                images[id] = InlineTextContent(
                                    Placeholder(
                                        emojiSize.sp,
                                        emojiSize.sp,
                                        PlaceholderVerticalAlign.TextCenter,
                                    ),
                                ) {
                                    // The image fills a square placeholder of emojiSize sp and is
                                    // centred on the text line.
                                    Image(
                                        bitmap = image,
                                        contentDescription = ":${segment.name}:",
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Fit,
                                        filterQuality = FilterQuality.Medium,
                                    )
                                }
                            }
                        } else {
                            // Unknown emoji: keep the literal shortcode.
                            append(":${segment.name}:")
                        }
                    }
                }
            }
        }
    } else {
        attributed(message.text, message, store, accent)
    }
    // When no emoji was found, images is empty, so no inline content is registered.
    Text(
        text = annotated,
        color = color,
        inlineContent = images,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** Detect link spans in the plain message text: URL scheme, bare email, bare host. */
fun chatTextLinks(text: String): List<ChatTextLink> {
    // Links collect from three passes in this order: scheme URLs, emails, then bare hosts. Later
    // passes skip any span that overlaps an earlier link, so earlier passes win.
    val links = mutableListOf<ChatTextLink>()

    // Explicit scheme. Trailing sentence punctuation is trimmed off the URL.
    val urlPattern = Regex("""[A-Za-z][A-Za-z0-9+.\-]*://[^\s<>"]+""")
    // The pattern matches a letter-led scheme, then "://", then everything up to whitespace, angle
    // brackets or a double quote.
    urlPattern.findAll(text).forEach { m ->
        val url = m.value.trimEnd('.', ',', ';', ':', '!', '?', ')', '\'', '"')
        if (url.length > m.value.indexOf("://") + 3) {
            links.add(ChatTextLink(m.range.first, m.range.first + url.length, url))
        }
    }

    // Bare email, before bare-host scanning would also mistake the domain as a link.
    val emailMatcher = Patterns.EMAIL_ADDRESS.matcher(text)
    // Android's Patterns.EMAIL_ADDRESS finds addresses in the text. Each one is kept only if it
    // doesn't overlap a scheme URL.
    while (emailMatcher.find()) {
        if (chatTextLinksFree(links, emailMatcher.start(), emailMatcher.end()))
            // The stored target gets a "mailto:" prefix, while the span still covers only the
            // visible address.
            links.add(ChatTextLink(emailMatcher.start(), emailMatcher.end(), "mailto:${emailMatcher.group()}"))
    }

    // Bare host, e.g. "example.com/path".
    val hostMatcher = Patterns.WEB_URL.matcher(text)
    // Patterns.WEB_URL also matches URLs that already have a scheme, but those overlap pass-one
    // links and are skipped here.
    while (hostMatcher.find()) {
        if (!chatTextLinksFree(links, hostMatcher.start(), hostMatcher.end())) continue
        // Skip an email-ish "@host" — the email branch already claimed the whole token.
        if (hostMatcher.start() > 0 && text[hostMatcher.start() - 1] == '@') continue
        var ref = hostMatcher.group()
        if (!"^[A-Za-z][A-Za-z0-9+.\\-]*://".toRegex().containsMatchIn(ref))
            ref = "http://$ref"
        links.add(ChatTextLink(hostMatcher.start(), hostMatcher.end(), ref))
    }
    // Sorting by start puts the links in text order, since the passes appended them pass by pass.
    return links.sortedBy { it.start }
}

/** True when the span [s, e) overlaps none of the links found so far. */
private fun chatTextLinksFree(links: List<ChatTextLink>, s: Int, e: Int) =
    links.none { s < it.end && e > it.start }

/** Inline URI / bare-email / bare-host links + @mentions; plain body otherwise. */
private fun attributed(
    text: String,
    message: ChatMessage,
    chat: ChatStore,
    accent: Color,
): AnnotatedString = buildAnnotatedString {
    // The whole text is appended first so that link and style ranges can be attached by character
    // offset.
    append(text)
    val linkStyle = TextLinkStyles(
        style = androidx.compose.ui.text.SpanStyle(
            color = accent,
            textDecoration = TextDecoration.Underline,
        ),
    )
    // Each detected link becomes a LinkAnnotation.Url, drawn underlined in the accent colour and
    // clickable within Text.
    chatTextLinks(text).forEach { link ->
        addLink(LinkAnnotation.Url(link.url, linkStyle), link.start, link.end)
    }
    // Mentions of the current user are bold red; other mentions are bold in the accent colour.
    val boldRed = androidx.compose.ui.text.SpanStyle(
        color = ChatColors.red,
        fontWeight = FontWeight.Bold,
    )
    val boldAccent = androidx.compose.ui.text.SpanStyle(
        color = accent,
        fontWeight = FontWeight.Bold,
    )
    // For each mentioned user id, the text "@" + display name is searched for. Only its first
    // occurrence is styled, and nothing is styled if the token is absent.
    message.mentions.forEach { uid ->
        val token = "@${chat.displayName(uid)}"
        val idx = text.indexOf(token)
        if (idx >= 0) {
            addStyle(
                if (uid == chat.me) boldRed else boldAccent,
                idx,
                idx + token.length,
            )
        }
    }
}

// The thread summary row shown under a chat message. It draws a clickable row with the reply
// avatars, the reply count and the time of the last reply.

@Composable
private fun ThreadSummary(
    message: ChatMessage,
    actions: ChatMessageActions
) {
    // The whole summary row is one button that opens the thread through actions.thread.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable(role = Role.Button) { actions.thread(message) }
            .semantics(mergeDescendants = true) {
                // The merged node reads the count and the action, so the avatars and the time
                // aren't read separately.
                contentDescription = "${message.replies} replies. Open thread"
            }
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Avatars of at most three repliers.
        message.repliers.take(3).forEach { replier ->
            val name = message.replierName(replier)
            // Each replier avatar is 18dp, and the name passed comes from the message's own
            // replierName.
            ChatPersonAvatar(replier, 18.dp, false, name)
        }
        // The count is a Long, so the singular check compares it with 1L. For example, 1 gives "1
        // reply" and 2 gives "2 replies".
        Text(
            "${message.replies} " + if (message.replies == 1L) "reply" else "replies",
            style = MaterialTheme.typography.labelMedium,
            color = lucidAccent,
            fontWeight = FontWeight.SemiBold
        )
        // The time of the last reply is omitted when lastReply is null.
        message.lastReply?.let {
            Text(
                ChatFormat.listTime(it),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/** Renders an emoji as its custom image (`:name:` shortcode resolved via [ChatEmojiText]) when one is
 *  available, else as plain text. */
@Composable
fun ChatEmojiGlyph(emoji: String, size: Dp = 20.dp) {
    val store = observedChat()
    // reactionName yields a custom-emoji name, or null for an emoji with no custom name; the image
    // lookup runs only for a name.
    val image = ChatEmojiText.reactionName(emoji)?.let { name -> store.emojiUIImage(name) }
    if (image != null) {
        Image(
            bitmap = image.asImageBitmap(),
            contentDescription = emoji,
            modifier = Modifier.size(size),
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.Medium
        )
    } else {
        // The text fallback ignores size and uses the default text style.
        Text(text = emoji)
    }
}

@Composable
private fun MessageHeader(message: ChatMessage, mine: Boolean) {
    val store = observedChat()
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // src marks a message from an external or imported source, which gets a platform chip,
        // organisation, External tag and, optionally, an import line.
        val src = message.src
        if (src != null) {
            // External / imported Chat sender. Without a bridged name, fall back to
            // the cleaned sender name.
            val who = src.name.ifEmpty {
                ChatBridge.clean(message.fromName, 80)
            }
            Text(who, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
            ChatPlatformChip(src.platformName)
            src.org?.let { org ->
                Text(
                    org.label,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The tag is wrapped in a merged Box so it is read as "External, <org label>". Without
            // an org, it is read as "External, outside your organization".
            Box(modifier = Modifier.semantics(mergeDescendants = true) {
                contentDescription =
                    "External, ${src.org?.label ?: "outside your organization"}"
            }) { ChatTag("External", ChatColors.orange) }
            // The imported-from line is added only for imported messages, naming the source
            // platform.
            if (message.imported) {
                Text(
                    ChatPC1Words.importedFrom(src.platformName),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else if (!mine) {
            // The name is chosen by precedence: service name, then the message's fromName, then
            // the store's display name when fromName is empty. It is cut to one line with an
            // ellipsis.
            Text(
                store.serviceName(message.from) ?: message.fromName.ifEmpty {
                    store.displayName(message.from)
                },
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The org badge is shown for senders other than the user, next to the name.
            ChatOrgBadge(message.from)
        }
        // The time is always shown; it is the only header item for the user's own messages that
        // have no src.
        Text(
            ChatFormat.messageTime(message.ts),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Draws the message bubble, with an optional reply quote and the body chosen by encryption state,
 * deletion and forwarding.
 */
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
        // The mention tint is checked first, so a message of the user's own that mentions them is
        // tinted red, not with the accent.
        mentionsMe -> ChatColors.red.copy(alpha = 0.10f)
        mine -> lucidAccent.copy(alpha = 0.28f)
        else -> colors.surfaceContainerHigh
    }

    // A pending message is drawn at 60% opacity until it is sent.
    Column(
        modifier = Modifier
            .alpha(if (message.pending) 0.6f else 1f)
            .background(container, RoundedCornerShape(16.dp))
            .drawWithContent {
                // The content is drawn first, so the mention bar is painted on top of the
                // background.
                drawContent()
                // Mentions get a red bar along the leading edge.
                if (mentionsMe) {
                    // The bar is 3dp wide at the left edge, inset 6dp from top and bottom. For
                    // example, a 40dp-tall bubble gets a 28dp bar.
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
        // A reply quote jumps to the quoted message's id when clicked, and is read as "Reply to
        // <name>: <text>".
        message.replyTo?.let {
            Row(
                modifier = Modifier
                    .height(IntrinsicSize.Min)
                    .clickable(role = Role.Button) { actions.jump(it.id) }
                    .semantics(mergeDescendants = true) {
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
                    // An empty quoted text is shown as "Message deleted", with at most two lines.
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

        // In the waiting and unverified states, only the mark label is shown: no text, deletion
        // notice or attachments.
        when (message.e2ee) {
            ChatE2EEMark.waiting,
            ChatE2EEMark.unverified -> {
                ChatE2EEMarkLabel(message.e2ee)
            }

            else -> if (message.isDeleted) {
                // A deleted message shows a fixed italic notice instead of its content.
                Text(
                    text = "This message was deleted.",
                    color = colors.onSurfaceVariant,
                    fontStyle = FontStyle.Italic
                )
            } else {
                // The "before" label sits above the content, and MessageContent also mutes the
                // text colour for this state.
                if (message.e2ee == ChatE2EEMark.before) {
                    ChatE2EEMarkLabel(ChatE2EEMark.before)
                }

                val forwarded = message.forwarded
                // A forwarded message nests its content beside an accent bar, under a header
                // naming the original title and time.
                if (forwarded != null) {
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

@Composable
private fun ForwardedHeader(
    sender: String,
    ms: Long,
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // The milliseconds are turned into fractional seconds, the unit this header passes to
    // ChatFormat. For example, 1500 ms becomes 1.5.
    val d = ms / 1000.0
    // Merged into one accessibility element, so the header is read as a single stop.
    Column(
        modifier = Modifier.semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.AutoMirrored.Outlined.Forward,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = muted,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                sender,
                color = muted,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The original time is shown as both the list date and the message clock, joined by a
        // comma.
        Text(
            "${ChatFormat.listTime(d)}, ${ChatFormat.messageTime(d)}",
            color = muted,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun MessageContent(
    message: ChatMessage,
    key: ChatConvKey,
) {
    val store = observedChat()
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // The text and translation block appear only for non-empty text, so a message with only files
    // or a poll has no translate action here.
    if (message.text.isNotEmpty()) {
        // Text from the "before" encryption state is drawn muted to set it apart.
        val color = if (message.e2ee == ChatE2EEMark.before) muted else MaterialTheme.colorScheme.onSurface
        MessageText(message, color)
        ChatTranslationBlock(message)
    }
    // For verified encrypted messages, a note naming the sender by first name precedes the link
    // preview card.
    message.preview?.let { pv ->
        if (message.e2ee == ChatE2EEMark.verified) {
            Text(
                ChatE2EEWords.preview(store.firstName(message.from)),
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        PreviewCard(pv)
    }
    message.poll?.let { poll ->
        // A dynamic composition key so a changed tally resets the card state.
        key(poll.id + poll.total + (poll.closed ?: 0.0).toLong()) {
            // The poll context is read per conversation key and handed to the card together with
            // the update callback.
            val ctx = store.pollContext(key)
            val onUpdate: (com.selbelor.meet.core.ChatPoll) -> Unit =
                remember(store, key, message) { { updated -> messageContentUpdatePoll(store, key, message, updated) } }
            ChatPollCard(poll, ctx, onUpdate)
        }
    }
    // One file card is drawn per attachment, in list order.
    message.files.forEach { ChatFileCard(it, key) }
    if (message.edited != null) {
        // "Edited" shows whenever an edit timestamp exists, whatever its value.
        Text("Edited", color = muted, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun PreviewCard(preview: ChatLinkPreview) {
    val uriHandler = LocalUriHandler.current
    val onVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // Shown when the preview carries no site name
    val hostFallback = runCatching { URI(preview.url).host }.getOrNull().orEmpty()
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHighest)
            .clickable(role = Role.Button) {
                // Any exception from openUri is swallowed, so a failed open leaves the card as it
                // is.
                runCatching { uriHandler.openUri(preview.url) }
            }
            .semantics(mergeDescendants = true) { contentDescription = "Link: ${preview.title}" },
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(lucidAccent))
        Column(
            Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The site name is used when present, and otherwise the parsed host, which may be
            // empty.
            Text(
                text = preview.site.ifEmpty { hostFallback },
                style = MaterialTheme.typography.labelSmall,
                color = onVariant,
            )
            // The title and description are each skipped when empty; they are capped at two and
            // three lines.
            if (preview.title.isNotEmpty()) {
                Text(
                    text = preview.title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (preview.description.isNotEmpty()) {
                Text(
                    text = preview.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = onVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// Reaction chips rendered under a chat message, with their toggle and accessibility labels.
@Composable
private fun Reactions(message: ChatMessage, key: ChatConvKey, mine: Boolean) {
    val store = observedChat()
    // The chips are capped at 260dp wide and aligned to the sender's side: top-end for own
    // messages, top-start for others.
    Box(modifier = Modifier.widthIn(max = 260.dp), contentAlignment = if (mine) Alignment.TopEnd else Alignment.TopStart) {
        ChatFlowLayout(4.dp) {
            // Sorting the emoji keys gives the chips a stable order regardless of the map's
            // ordering.
            message.reactions.keys.sorted().forEach { emoji ->
                val who: List<String> = message.reactions[emoji] ?: emptyList()
                // A chip is highlighted with an accent fill and border when the current user's id
                // is among its reactors.
                val mineOn = who.contains(store.me)
                val pillShape = RoundedCornerShape(50)
                Row(
                    modifier = Modifier
                        .clip(pillShape)
                        .background(if (mineOn) LucidAccent.copy(alpha = 0.25f) else MaterialTheme.colorScheme.surfaceContainerHighest, pillShape)
                        .border(1.dp, if (mineOn) LucidAccent else Color.Transparent, pillShape)
                        .clickable(onClickLabel = if (mineOn) "Removes your reaction" else "Adds your reaction", role = Role.Button) {
                            store.scope.launch { store.toggleReaction(message, key, emoji) }
                        }
                        // Spoken label lists who reacted, with the current user named specially.
                        .semantics(mergeDescendants = true) {
                            contentDescription = EmojiNames.countLabel(emoji, who, store.me) { store.displayName(it) }
                        }
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ChatEmojiGlyph(emoji, 16.dp)
                    // The count shown is the number of reactor ids for that emoji.
                    Text(who.size.toString(), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Status line under a message: "Sending..." while pending, or
 * Not sent + Retry + Delete when failed, otherwise bridge lines for own
 * messages and the Seen marker on the seen message.
 */
@Composable
private fun StatusLine(message: ChatMessage, key: ChatConvKey, mine: Boolean) {
    val chat = observedChat()
    // Pending is checked before failed, so a message with both flags shows "Sending...".
    when {
        message.pending -> Text(
            "Sending...",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        message.failed -> {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Not sent",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                )
                SmallLink("Retry") {
                    // Retry launches the resend on the store scope, while Delete discards the
                    // local message directly.
                    chat.scope.launch { chat.resendMessage(message, key) }
                }
                SmallLink("Delete") { chat.discard(message, key) }
            }
        }
        else -> {
            // Bridge lines show only for own messages; the seen marker below can show as well.
            if (mine) {
                // Each delivery line from bridgeLines gets an outline error icon and muted text.
                bridgeLines(message, key, chat).forEach { line ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Outlined.ErrorOutline,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            line,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // "Seen" marks the message whose id is the conversation's seen message ID.
            if (chat.seenMessageID(key) == message.id) {
                Text(
                    "Seen",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
private fun SmallLink(text: String, onClick: () -> Unit) {
    // This compact text button is used for Retry and Delete, with a small clip and padding to
    // enlarge the touch target.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(2.dp),
        color = lucidAccent,
        style = MaterialTheme.typography.labelSmall,
    )
}

private fun bridgeLines(message: ChatMessage, key: ChatConvKey, chat: ChatStore): List<String> {
    // A message with no bridged deliveries yields no lines, and the channel lookup is skipped.
    if (message.bridged.isEmpty()) return emptyList()
    // Bridge links are looked up only for channel conversations. Other scopes, or an unknown
    // channel, leave the list empty.
    val links = if (key.scope == ChatConvKey.Scope.channel) chat.channels[key.target]?.links ?: emptyList() else emptyList()
    // Sorting the delivery ids keeps the line order stable, and the null check skips an id without
    // a delivery entry.
    return message.bridged.keys.sorted().mapNotNull { id ->
        val delivery = message.bridged[id] ?: return@mapNotNull null
        // If no link matches the delivery id, the platform name falls back to
        // ChatBridge.platformName("").
        val platform = links.firstOrNull { it.id == id }?.platformName ?: ChatBridge.platformName("")
        ChatBridgeLink.deliveryLine(delivery, platform)
    }.distinct() // identical lines from several links are shown once
}

@Composable
private fun MenuItem(text: String, icon: ImageVector?, destructive: Boolean = false, onClick: () -> Unit) {
    // Destructive items use the theme error colour for both text and icon; the others use the
    // default item colours.
    val colors = if (destructive) MenuDefaults.itemColors(
        textColor = MaterialTheme.colorScheme.error,
        leadingIconColor = MaterialTheme.colorScheme.error,
    ) else MenuDefaults.itemColors()
    DropdownMenuItem(
        text = { Text(text) },
        onClick = onClick,
        leadingIcon = icon?.let { { Icon(it, null) } },
        colors = colors,
    )
}

/** Close the menu, then run the chosen action. */
private fun run(close: () -> Unit, action: () -> Unit) {
    // Every item that leaves the menu goes through this helper. "Remind me" and the back item
    // don't, so the menu stays open while the user switches between submenus.
    close()
    action()
}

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
    // whenPick swaps the menu for the reminder submenu within the same dropdown.
    var whenPick by remember { mutableStateOf(false) }
    // The reminder submenu lists the remind choices, plus "Remove reminder" when one exists, then
    // returns before the normal items.
    if (whenPick) {
        MenuItem("Remind me", Icons.AutoMirrored.Outlined.ArrowBack) { whenPick = false }
        HorizontalDivider()
        for (r in ChatRemindChoice.entries) {
            MenuItem(r.title, null) {
                run(close) {
                    // reminderDue computes the due time from now for a fixed choice. A null result
                    // means the choice needs a custom time, so the remind sheet opens instead.
                    val due = ChatTimes.reminderDue(r, Instant.now())
                    if (due != null) {
                        store.remind(message, key, due)
                    } else {
                        remindCustom()
                    }
                }
            }
        }
        // "Remove reminder" is offered only when the store holds a reminder for this message.
        store.reminder(message, key)?.let { existing ->
            MenuItem("Remove reminder", Icons.Outlined.AlarmOff, destructive = true) {
                run(close) { store.reminderDone(existing) }
            }
        }
        return
    }

    // Headerless rows show the message clock as a disabled first item, since the row itself shows
    // no time.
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
    // A deleted message shows nothing after the time item.
    if (message.isDeleted) return

    // The divider separates the time item from the reaction row, so it appears only when the time
    // was shown.
    if (!showHeader) HorizontalDivider()
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // The quick-reaction row holds the store's top reactions. Each is sent on the store scope
        // after the menu closes.
        for (e in store.getTopReactions()) {
            TextButton(
                onClick = { run(close) { store.scope.launch { store.sendReaction(message, key, e) } } },
                modifier = Modifier.semantics { contentDescription = EmojiNames.reactWith(e) },
            ) { Text(e, fontSize = 22.sp) }
        }
    }
    MenuItem("Add reaction...", Icons.Outlined.AddReaction) { run(close, pickReaction) }
    // "Reply in thread" appears only for top-level messages outside a thread view, matching when
    // ThreadSummary can appear.
    if (!inThread && message.thread == null) {
        MenuItem("Reply in thread", Icons.Outlined.Forum) { run(close) { actions.thread(message) } }
    }
    HorizontalDivider()
    MenuItem("Reply", Icons.AutoMirrored.Outlined.Reply) { run(close) { actions.reply(message) } }
    // Forwarding is offered only when the store allows it for this message.
    if (store.canForward(message)) {
        MenuItem("Forward...", Icons.AutoMirrored.Outlined.Forward) { run(close, forward) }
    }
    if (message.text.isNotEmpty()) {
        MenuItem("Copy text", Icons.Outlined.ContentCopy) {
            run(close) { clipboard.setText(AnnotatedString(message.text)) }
        }
    }
    MenuItem("Copy link", Icons.Outlined.Link) {
        // If the store gives no link for the message, the message text is copied instead.
        run(close) { clipboard.setText(AnnotatedString(store.link(message, key)?.toString() ?: message.text)) }
    }
    if (message.text.isNotEmpty()) {
        MenuItem("Translate", Icons.Outlined.Translate) {
            run(close) { ChatTranslator.shared.request(message) }
        }
    }
    HorizontalDivider()
    // pinNow is read when the menu is composed, so the launched call pins or unpins as the label
    // showed.
    val pinNow = message.pinned == null
    MenuItem(if (pinNow) "Pin" else "Unpin", Icons.Outlined.PushPin) {
        run(close) { store.scope.launch { pinMessage(store, message, key, pinNow) } }
    }
    val saved = store.isSaved(message, key)
    MenuItem(
        if (saved) "Remove from saved" else "Save for later",
        if (saved) Icons.Outlined.BookmarkRemove else Icons.Outlined.BookmarkBorder,
    ) { run(close) { store.toggleSaved(message, key) } }
    // This item only switches to the reminder submenu, without closing the menu.
    MenuItem("Remind me", Icons.Outlined.Alarm) { whenPick = true }
    MenuItem("Mark unread from here", Icons.Outlined.MarkEmailUnread) {
        run(close) { store.markReadFrom(key, message) }
    }

    // This section is shown for the user's own messages, or for any message when the model reports
    // an admin.
    if (mine || store.model?.isAdmin?.value == true) {
        HorizontalDivider()
        // Edit is limited to the user's own text messages without a poll; an admin viewing another
        // member's message gets only Delete.
        if (mine && message.poll == null && message.text.isNotEmpty()) {
            MenuItem("Edit", Icons.Outlined.Edit) { run(close) { actions.edit(message) } }
        }
        // Delete does not act at once: it closes the menu and sets showDelete for the confirmation
        // dialog.
        MenuItem("Delete...", Icons.Outlined.Delete, destructive = true) { run(close, deleteAsk) }
    }
}

// Translation block drawn under a chat message.
// It shows the progress, the translated text, the failure reason or the translate action,
// depending on the translator's state for the message.
@Composable
internal fun ChatTranslationBlock(message: ChatMessage) {
    val translator = ChatTranslator.shared
    // Observe all three so a row recomposes the moment its state lands.
    translator.statesFlow.collectAsState().value
    translator.hiddenFlow.collectAsState().value
    translator.version.collectAsState().value

    val sub = MaterialTheme.colorScheme.onSurfaceVariant
    // The state is read after the flows are collected, so a change in any of them recomposes this
    // block and rereads it.
    val state = translator.state(message)
    when {
        // A working state shows a 14dp spinner with "Translating...".
        state == ChatTranslator.State.working -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                strokeWidth = 2.dp,
            )
            Text("Translating...", style = MaterialTheme.typography.bodySmall, color = sub)
        }
        // A finished translation shows only while not hidden. "Show original" hides it, and the
        // block then falls through to the Translate offer.
        state is ChatTranslator.State.done && !translator.isHidden(message) -> {
            val value = state.value
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                HorizontalDivider()
                Text(
                    text = ChatTranslateRules.label(value.from),
                    style = MaterialTheme.typography.bodySmall,
                    color = sub,
                )
                Text(text = value.text)
                Text(
                    text = "Show original",
                    modifier = Modifier.clickable(role = Role.Button) {
                        translator.showOriginal(message)
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = lucidAccent,
                )
            }
        }
        state is ChatTranslator.State.failed -> {
            // A failure shows its reason in place of the translate action.
            Text(text = state.why, style = MaterialTheme.typography.bodySmall, color = sub)
        }
        else -> if (translator.offers(message)) {
            // The Translate link appears only when the translator offers translation for this
            // message, and its click label names the target language.
            Text(
                text = "Translate",
                modifier = Modifier.clickable(
                    onClickLabel = "Shows this message in ${ChatTranslateRules.languageName(translator.target)}",
                    role = Role.Button,
                ) { translator.request(message) },
                style = MaterialTheme.typography.bodySmall,
                color = lucidAccent,
            )
        }
    }

    // Runs the translation once the message has been put into the working state.
    val working = state == ChatTranslator.State.working
    // The keys relaunch the effect whenever working flips or the message id or text changes. A
    // relaunch or leaving composition cancels a translator.run call still in progress, and a
    // relaunch with working false does nothing.
    LaunchedEffect(working, message.id, message.text) {
        if (working) translator.run(message)
    }
}

/** Read the current values of the state holders behind the chat translation block. */
private fun translationsOf(state: State<Map<String, ChatTranslator.State>>): Map<String, ChatTranslator.State> =
    state.value
private fun translatingIdsOf(state: State<Set<String>>): Set<String> = state.value
private fun pendingCountOf(state: State<Int>): Int = state.value
