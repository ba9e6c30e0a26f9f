package com.selbelor.meet.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatConversation
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.PresenceShown
import com.selbelor.meet.lucidAccent
import com.selbelor.meet.views.FormDivider

import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.scan

// The few reusable pieces the chat screens share.

// ── Environment ────────────────────────────────────────────────────────────────
// Chat screens reach the store and model through composition locals rather than
// passing both as parameters through every layer of screens.

val LocalChatStore = staticCompositionLocalOf<ChatStore> {
    // Reading either local without a ChatEnvironment above it throws at first access rather than
    // falling back to a default.
    error("ChatEnvironment is missing above this screen")
}
val LocalMeetModel = staticCompositionLocalOf<MeetModel> {
    error("ChatEnvironment is missing above this screen")
}

@Composable
fun ChatEnvironment(
    chat: ChatStore,
    model: MeetModel,
    content: @Composable () -> Unit,
) {
    // Both locals are static, so providing a different store or model recomposes the whole content
    // subtree instead of only the readers.
    CompositionLocalProvider(
        LocalChatStore provides chat,
        LocalMeetModel provides model,
        content = content,
    )
}

/**
 * Subscribes the composition to observable changes ANYWHERE on the store.
 * A screen calls this once to recompose whenever any observable store
 * property changes (coarse but correct).
 *
 * Merges all 40 observable flows: 38 from the store itself (tab, threads/pins,
 * DM bookkeeping, unread maps, org/presence/activity/settings) + 2 from the
 * embedded `sms` service.
 */
@Composable
fun observedChat(): ChatStore {
    val store = LocalChatStore.current
    // Counts every emission of any of the merged flows; collecting it recomposes on each change.
    val observed = remember(store) {
        // Every observable store property has to appear in this list; a flow left out never
        // triggers recomposition for screens that rely on observedChat(). The count must stay at
        // 38 store flows plus 2 from `sms`, matching the doc above.
        merge(
            store.tabFlow, store.pathFlow, store.youPathFlow, store.openConvFlow,
            store.pendingMeetingLinkFlow, store.focusMessageFlow, store.noteFlow,
            store.dmsFlow, store.dmLastFlow, store.dmUnreadFlow, store.readByThemFlow,
            store.channelsFlow, store.browseFlow, store.channelMsgsFlow,
            store.threadsFlow, store.pinsFlow, store.typingFlow, store.loadingFlow,
            store.orgsFlow, store.statusesFlow, store.namesFlow, store.myOrgFlow,
            store.myStatusFlow, store.activityFlow, store.savedFlow,
            store.pinnedConvsFlow, store.prefsFlow, store.scheduledFlow,
            store.remindersFlow, store.hiddenFlow, store.unreadFromFlow,
            store.uploadsFlow, store.downloadsFlow, store.meetingsFlow,
            store.meetingsNoteFlow, store.customEmojiFlow, store.emojiImagesFlow,
            store.settingsVersionFlow,
            store.sms.threadsFlow, store.sms.messagesFlow,
        ).scan(0) { count, _ -> count + 1 }
    }
    // The value is read only to subscribe the composition and is otherwise discarded. The seed 0
    // of scan equals the initial 0 of collectAsState, so the first composition does not recompose
    // twice. If the Int count wraps past Int.MAX_VALUE, each step still differs from the one
    // before, so updates keep arriving.
    observed.collectAsState(0).value
    return store
}

// ── Navigation ─────────────────────────────────────────────────────────────────

/**
 * Top bar: single-line title with an optional subtitle, an optional back
 * button and trailing actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    subtitle: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    TopAppBar(
        title = {
            Column {
                Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (subtitle != null) {
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        },
        navigationIcon = {
            if (onBack != null) {
                // The back button appears only when onBack is given; otherwise the navigation slot
                // stays empty.
                IconButton(onClick = onBack) {
                    Icon(
                        Icons.AutoMirrored.Outlined.ArrowBack,
                        contentDescription = "Back",
                    )
                }
            }
        },
        actions = actions,
    )
}

/**
 * Three-part sheet bar: Cancel | centered title | trailing action. The title
 * is inset on both sides so the buttons don't push it off-center, and it
 * stays on one line, ellipsized.
 */
@Composable
fun ChatSheetBar(
    title: String,
    cancel: String? = "Cancel",
    onCancel: (() -> Unit)? = null,
    confirm: String? = null,
    confirmEnabled: Boolean = true,
    onConfirm: (() -> Unit)? = null,
) {
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        // Each button appears only when both its label and its callback are given.
        if (cancel != null && onCancel != null) {
            TextButton(
                onClick = onCancel,
                modifier = Modifier.align(Alignment.CenterStart),
            ) { Text(cancel) }
        }
        Text(
            title,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 96.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (confirm != null && onConfirm != null) {
            TextButton(
                onClick = onConfirm,
                enabled = confirmEnabled,
                modifier = Modifier.align(Alignment.CenterEnd),
            ) {
                Text(confirm, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Modal bottom sheet that skips the partially-expanded state, so it opens at
 * full height. The sheet state is created inside this composable.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatSheet(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Skipping the partial state means a swipe down dismisses the sheet instead of stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        content = content,
    )
}

// ── Presence ───────────────────────────────────────────────────────────────────

/** Presence dot with a background-colored border that reads as a cutout over the avatar. */
@Composable
fun ChatPresenceDot(shown: PresenceShown, size: Dp = 12.dp) {
    // Everything composited over the row background IS the cutout.
    val surfaceColor = MaterialTheme.colorScheme.background
    Box(
        modifier = Modifier
            .size(size)
            .border(2.dp, surfaceColor, CircleShape)
            .clip(CircleShape)
            .background(surfaceColor)
            .then(
                // Offline: tinted ring; otherwise a filled dot.
                if (shown.state == PresenceShown.State.offline) {
                    // The ring width is 18% of the dot, but never below 1.5dp. At 12dp this gives
                    // 2.16dp, and at 8dp the floor of 1.5dp applies.
                    Modifier.border(maxOf(1.5.dp, size * 0.18f), shown.color, CircleShape)
                } else {
                    Modifier.background(shown.color, CircleShape)
                },
            )
            .then(
                // Out-of-office: an extra ring around everything.
                if (shown.outOfOfficeMark) {
                    // At 12dp the out-of-office ring is 2.4dp; below 7.5dp the 1.5dp floor
                    // applies.
                    Modifier.border(
                        maxOf(1.5.dp, size * 0.2f),
                        PresenceShown.outOfOfficeColor,
                        CircleShape,
                    )
                } else {
                    Modifier
                },
            )
            .semantics { contentDescription = shown.words },
        contentAlignment = Alignment.Center,
    ) {
        if (shown.state == PresenceShown.State.dnd) {
            // DND: a white bar across the dot.
            Box(
                Modifier
                    .size(size * 0.5f, size * 0.14f)
                    .background(Color.White),
            )
        }
        // Mobile mark: a phone glyph over the dot, drawn in plain black so it
        // stays legible over any status tint.
        if (shown.mobile) {
            // At 12dp the glyph is 7.2dp. It draws after the DND bar, so it sits on top of it.
            Icon(
                Icons.Filled.PhoneIphone,
                contentDescription = null,
                tint = Color.Black,
                modifier = Modifier.size(size * 0.6f),
            )
        }
    }
}

/**
 * Avatar circle with an optional presence dot at the corner.
 * Resolves the name from the chat store when it isn't supplied, and the
 * presence from the store as well, so most call sites are just
 * `ChatPersonAvatar(principal)`.
 */
@Composable
fun ChatPersonAvatar(
    principal: String,
    size: Dp = 40.dp,
    showPresence: Boolean = true,
    name: String? = null,
) {
    // Calling observedChat() here makes every avatar recompose on any store change, which keeps
    // the name and presence current.
    val s = observedChat()
    // "ext:" principals skip the name lookup and never get a presence dot. Guests get no dot
    // either.
    val isExt = principal.startsWith("ext:")
    val label = name ?: if (isExt) "External" else s.displayName(principal)
    val presence = if (showPresence && !isExt && !s.isGuest(principal)) s.presence(principal) else null
    Box(
        modifier = Modifier
            .size(size)
            .semantics(mergeDescendants = true) {
                // Merged semantics make the whole avatar one node, so the initials are not read
                // separately from the name or presence label.
                contentDescription = presence?.accessibilityLabel(label) ?: label
            },
        contentAlignment = Alignment.BottomEnd,
    ) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(ChatFormat.color(principal).copy(alpha = 0.85f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                ChatFormat.initials(label),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = (size.value * 0.38f).sp,
                maxLines = 1,
            )
        }
        if (presence != null) {
            // The dot is 30% of the avatar, but never below 10dp. At 40dp it is 12dp; at 28dp the
            // 10dp floor applies.
            ChatPresenceDot(presence, maxOf(10.dp, size * 0.3f))
        }
    }
}

/** Conversation leading avatar: a person, two overlapping avatars for groups, or a channel tile. */
@Composable
fun ChatConversationAvatar(conversation: ChatConversation, size: Dp = 44.dp) {
    val s = observedChat()
    when (conversation.kind) {
        ChatConversation.Kind.person -> {
            ChatPersonAvatar(conversation.key.target, size)
        }
        ChatConversation.Kind.group -> {
            // Up to two members other than you are shown; the rest are not drawn.
            val others = conversation.members.filter { it != s.me }.take(2)
            Box(
                modifier = Modifier.size(size).semantics { contentDescription = "Group chat" },
                contentAlignment = Alignment.Center,
            ) {
                // Each inner avatar is 70% of the box and is shifted 15% diagonally. At 44dp that
                // gives 30.8dp avatars offset by 6.6dp, and 6.6 + 15.4 = 22 reaches the box edge
                // exactly. With one other member only the up-left avatar draws, and with none the
                // box is empty.
                others.forEachIndexed { i, p ->
                    Box(modifier = Modifier.offset(
                        x = if (i == 0) -size * 0.15f else size * 0.15f,
                        y = if (i == 0) -size * 0.15f else size * 0.15f,
                    )) {
                        ChatPersonAvatar(p, size * 0.7f, showPresence = false)
                    }
                }
            }
        }
        ChatConversation.Kind.channel -> {
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(RoundedCornerShape(size * 0.25f))
                    .background(lucidAccent.copy(alpha = 0.2f))
                    .semantics {
                        contentDescription =
                            if (conversation.isPrivate) "Private channel" else "Channel"
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (conversation.isPrivate) Icons.Outlined.Lock else Icons.Filled.Tag,
                    contentDescription = null,
                    tint = lucidAccent,
                    modifier = Modifier.size(size * 0.42f),
                )
            }
        }
    }
}

/** Guest / External tag for a person outside your org. */
@Composable
fun ChatOrgBadge(principal: String) {
    val s = observedChat()
    when {
        // Guest is checked first, so a principal who is both guest and external shows only the
        // Guest tag. People in your org get no badge.
        s.isGuest(principal) -> ChatTag("Guest", ChatColors.purple)
        s.isExternal(principal) -> {
            val reason = s.orgs[principal]?.label ?: "Not in your organization"
            Box(modifier = Modifier.semantics(mergeDescendants = true) {
                contentDescription = "External, $reason"
            }) { ChatTag("External", ChatColors.orange) }
        }
    }
}

/** Encrypted/external/muted marks for an inbox row or header. */
@Composable
fun ChatConversationMarks(key: ChatConvKey) {
    val s = observedChat()
    // Observe the key version so the mark updates when keys change, and show
    // the lock only once the service is ready.
    val e2ee = s.e2ee
    // The value is read only to recompose when the keys change; `ready` and `isEncrypted` are read
    // again on that recomposition.
    e2ee.keysVersionFlow.collectAsState().value
    val e2eeReady = e2ee.ready
    val others = s.members(key).filter { it != s.me }
    val channel = if (key.scope == ChatConvKey.Scope.channel) s.channels[key.target] else null
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        // In demo mode the lock is never shown, even for encrypted conversations.
        if (!ChatDemo.active && e2eeReady && e2ee.isEncrypted(key, channel)) {
            Icon(
                Icons.Filled.Lock,
                contentDescription = "End-to-end encrypted",
                tint = ChatColors.green,
                modifier = Modifier.size(14.dp),
            )
        }
        when {
            // Guest wins over external here too, so only one of the two marks appears. You are
            // excluded from `others`, so your own org status never adds a mark.
            others.any { s.isGuest(it) } -> ChatTag("Guest", ChatColors.purple)
            others.any { s.isExternal(it) } -> {
                // Only a DM has a single counterpart whose org label can be shown; group and
                // channel conversations use a generic reason.
                val reason = when (key.scope) {
                    ChatConvKey.Scope.dm ->
                        s.orgs[key.target]?.label ?: "Not in your organization"
                    else -> "Includes people outside your organization"
                }
                Icon(
                    Icons.Filled.Business,
                    contentDescription = "External, $reason",
                    tint = ChatColors.orange,
                    modifier = Modifier.size(14.dp),
                )
            }
        }
        if (s.level(key) == ChatNotifyLevel.off) {
            Icon(
                Icons.Outlined.NotificationsOff,
                contentDescription = "Notifications off",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(14.dp),
            )
        }
    }
}

/** Small tinted pill tag (Guest / External). */
@Composable
fun ChatTag(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(50))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = color,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Unread count pill in the accent color; mentions show a red "@" pill. */
@Composable
fun ChatCountBadge(count: Int, mention: Boolean = false) {
    // A mention replaces the number entirely. Above 99 the text is capped while the spoken label
    // keeps the real count: 150 shows "99+" and reads "150 unread". Zero is shown as "0", so
    // callers decide whether to show the badge at all.
    val text = if (mention) "@" else if (count > 99) "99+" else "$count"
    Text(
        text,
        modifier = Modifier
            .background(
                color = if (mention) ChatColors.red else lucidAccent,
                shape = RoundedCornerShape(50),
            )
            .padding(horizontal = 7.dp, vertical = 2.dp)
            .semantics {
                contentDescription = if (mention) "You were mentioned" else "$count unread"
            },
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default,
    )
}

/**
 * Wrapping row: lays items out over as many lines as needed, with the same
 * spacing between items and between lines.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatFlowLayout(
    spacing: Dp = 6.dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = { content() },
    )
}

/** One form row holding [content], full width with the form's row padding, and the divider
 *  after it. */
@Composable
fun FormRowBox(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) { content() }
    FormDivider()
}

/** Red banner surfacing store.note, tap to clear. */
@Composable
fun ChatNoteBar() {
    val s = observedChat()
    // An empty note hides the bar. Tapping sets the note to empty, which is also how it is
    // dismissed.
    if (s.note.isNotEmpty()) {
        Text(
            s.note,
            modifier = Modifier
                .fillMaxWidth()
                .background(ChatColors.red.copy(alpha = 0.9f))
                .clickable(onClickLabel = "Dismiss", role = Role.Button) { s.note = "" }
                .padding(10.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Standard "content unavailable" placeholder. */
@Composable
fun ChatUnavailable(
    title: String,
    icon: ImageVector,
    description: String? = null,
    modifier: Modifier = Modifier,
    actions: @Composable () -> Unit = {},
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(44.dp),
        )
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        if (description != null) {
            Text(
                description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Always invoked; the default draws nothing.
        actions()
    }
}
