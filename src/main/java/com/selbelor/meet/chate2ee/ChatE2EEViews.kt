/*
 * Draws the end-to-end encryption state of a chat in Compose: the banner above a conversation,
 * per-message marks, gap and not-sent lines, pending key-share requests, this phone's safety code,
 * and the restore and settings sections. Most views read the encryption service's state flows with
 * collectAsState, so a new value re-runs the composable that collected it. User actions either
 * call a service method directly or launch a helper (answerBaselineYes, approveShareRequests,
 * restoreBundle) on the service's scope. The date helpers format instants in the device's locale
 * and time zone, and the button labels at the end are shared content lambdas.
 */
package com.selbelor.meet.chate2ee

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.GppMaybe
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selbelor.meet.chat.ChatColors
import com.selbelor.meet.chat.ChatDemo
import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.observedChat
import com.selbelor.meet.core.ChatChannel
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.views.FormSection
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope

/// E2EE views: conversation banner, message markers (missing keys,
/// not encrypted), share requests, safety-code lines, and the restore
/// and settings sections.

private fun abbreviatedDateTime(date: java.time.Instant): String =
    java.time.format.DateTimeFormatter
        .ofLocalizedDateTime(
            java.time.format.FormatStyle.MEDIUM,
            java.time.format.FormatStyle.SHORT,
        ).withLocale(java.util.Locale.getDefault())
        .format(date.atZone(java.time.ZoneId.systemDefault()))

/**
 * Date-only form of the formatter above, in medium style. Share notices use it because they show
 * the day but not the time.
 */
private fun abbreviatedDate(date: java.time.Instant): String =
    java.time.format.DateTimeFormatter
        .ofLocalizedDate(java.time.format.FormatStyle.MEDIUM)
        .withLocale(java.util.Locale.getDefault())
        .format(date.atZone(java.time.ZoneId.systemDefault()))

/**
 * Icon-and-text row that every banner line and mark uses. Merging descendants makes accessibility
 * read the row as one node, and the icon has no description because the text carries the meaning.
 * Top alignment plus 1dp of top padding keeps the 16dp icon level with the first line when the
 * text wraps. The icon tint follows the text color unless iconTint is given.
 */
@Composable
private fun E2EELabel(
    text: String,
    icon: ImageVector,
    color: Color,
    style: TextStyle,
    weight: FontWeight? = null,
    fontStyle: FontStyle? = null,
    iconTint: Color = color,
) {
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier.semantics(mergeDescendants = true) { },
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier
                .padding(top = 1.dp)
                .size(16.dp),
            tint = iconTint,
        )
        Spacer(Modifier.width(6.dp))
        Text(text, color = color, fontWeight = weight, fontStyle = fontStyle, style = style)
    }
}

@Composable
fun ChatE2EEBanner(key: ChatConvKey) {
    // The banner takes its service from the observed chat store, while the share and settings
    // views use ChatE2EEService.shared.
    val chat = observedChat()
    val svc = chat.e2ee
    val banners by svc.bannersFlow.collectAsState()
    val version by svc.keysVersionFlow.collectAsState()
    version // read so that key changes recompose the banner
    val ready = svc.ready
    // Only channel-scoped keys look up a channel. A DM gets null, so the unencrypted-channel line
    // and the member-list question never appear for DMs.
    val channel = if (key.scope == ChatConvKey.Scope.channel) chat.channels[key.target]
        else null
    val encrypted = svc.isEncrypted(key, channel)

    // The flows are collected before this return, so the composable stays subscribed to banners
    // and the key version. A later change re-runs it and checks ready again.
    if (ChatDemo.active || !ready) return

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(horizontal = 16.dp, vertical = 6.dp),
    ) {
        // The branches are checked in order, and an encrypted conversation gets only the lock
        // line. An unencrypted conversation gets the open-lock line only when it is a channel that
        // is bridgeable or has e2ee off. For example, an unencrypted DM shows neither line.
        when {
            encrypted -> E2EELabel(
                "End-to-end encrypted", Icons.Filled.Lock, ChatColors.green,
                MaterialTheme.typography.bodySmall, FontWeight.SemiBold,
            )
            channel != null && (channel.bridgeable || !channel.e2ee) -> {
                E2EELabel(
                    "Not end-to-end encrypted: can be linked to Slack or Teams",
                    Icons.Outlined.LockOpen,
                    MaterialTheme.colorScheme.onSurfaceVariant,
                    MaterialTheme.typography.bodySmall,
                )
                // The organization rule is shown only inside the unencrypted-channel branch, never
                // for encrypted conversations or DMs.
                if (ChatE2EEPolicy.required) BannerLine(
                    "Your organization does not allow sending in conversations that are not end-to-end encrypted",
                    Icons.Outlined.PanTool,
                )
            }
        }

        // How long the organizations here keep this kind of conversation.
        ChatRetention.infoLines(OrgPolicyBook.shared.inForceByOrg().values.toList(),
            ChatRetention.kind(key.scope == ChatConvKey.Scope.dm, channel?.kind ?: ""), svc.relayHolds)
            .forEach { E2EELabel(it, Icons.Outlined.Schedule, MaterialTheme.colorScheme.onSurfaceVariant, MaterialTheme.typography.bodySmall) }
        // Warnings are looked up by the key's id, and each string becomes its own orange line. A
        // key with no entry adds nothing.
        banners[key.id]?.forEach { BannerLine(it, Icons.Filled.Warning) }
        // The pause notice is separate from the member-list question below, so both can show if
        // the service reports both.
        if (svc.baselineRefused(key)) BannerLine(
            "You said this member list is wrong, so sending is paused here. Start a new conversation with the right people.",
            Icons.Outlined.PauseCircle,
        )
        // The pair's first value is shown as a date and time, and the second is passed to
        // displayName. The question is drawn only when a channel was found.
        val baseline = svc.baselineQuestion(key)
        if (baseline != null && channel != null) Baseline(chat, svc, baseline, channel)
        // A null log hides both the public-room note and the confirmation lines below.
        val log = svc.logState(key)
        if (encrypted && channel?.kind == "public" && log != null && log.creator != chat.me) {
            // In a public room someone else created, messages from before
            // joining stay encrypted for the people who were there then.
            Text(
                "You can read messages from about when you joined. " +
                    "Earlier messages are end-to-end encrypted for the people " +
                    "who were here then.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Adds one line per member id in confirmedBy, using that member's display name.
        log?.confirmedBy?.forEach { who ->
            Text(
                ChatE2EEWords.confirmedBy(chat.displayName(who)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Share requests appear here and again in the settings section, so a pending request is
        // visible from either place.
        ChatE2EEShareRequests()
    }
}

/**
 * Orange warning line in small type. The icon is orange too, because E2EELabel's tint defaults to
 * the text color.
 */
@Composable
private fun BannerLine(text: String, icon: ImageVector) =
    E2EELabel(
        text, icon, ChatColors.orange, MaterialTheme.typography.bodySmall,
    )

/**
 * Asks whether the member list at the given moment, attributed to the given user, is right. Each
 * answer is launched on the service's scope and not awaited, so the click handler returns at once.
 */
@Composable
private fun Baseline(
    chat: ChatStore,
    svc: ChatE2EEService,
    baseline: Pair<java.time.Instant, String>,
    channel: ChatChannel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            ChatE2EEWords.baseline(
                abbreviatedDateTime(baseline.first),
                chat.displayName(baseline.second),
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(onClick = {
                svc.scope.launch { answerBaselineYes(svc, channel) }
            }) { yesButton() }
            OutlinedButton(onClick = {
                svc.scope.launch { answerBaselineNo(svc, channel) }
            }) { noButton() }
        }
    }
}

/**
 * A mark with no words draws nothing. Waiting uses a key icon, before uses a clock icon, and every
 * other mark uses the shield-with-question icon.
 */
@Composable
fun ChatE2EEMarkLabel(mark: ChatE2EEMark) {
    val text = mark.words ?: return
    val icon = when (mark) {
        ChatE2EEMark.waiting -> Icons.Outlined.Key
        ChatE2EEMark.before -> Icons.Outlined.Schedule
        else -> Icons.Outlined.GppMaybe
    }
    E2EELabel(
        text,
        icon,
        MaterialTheme.colorScheme.onSurfaceVariant,
        MaterialTheme.typography.bodyMedium,
        fontStyle = FontStyle.Italic,
    )
}

/**
 * Full-width, centered small line whose wording for the count comes from ChatE2EEWords.missing.
 */
@Composable
fun ChatE2EEGap(count: Int) {
    Text(
        ChatE2EEWords.missing(count),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
    )
}

/**
 * Stacks the given lines right-aligned in orange, 2dp apart. An empty list draws an empty column.
 */
@Composable
fun ChatE2EENotSent(lines: List<String>) {
    Column(
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        lines.forEach {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = ChatColors.orange,
            )
        }
    }
}

@Composable
fun ChatE2EEShareRequests() {
    val chat = observedChat()
    val svc = ChatE2EEService.shared
    val requests by svc.shareRequestsFlow.collectAsState()
    val notices by svc.shareNoticesFlow.collectAsState()
    // Each pending request gets its own block with the device label and that bundle's safety code,
    // so the user can compare it with the other device.
    requests.forEach { bundle ->
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                ChatE2EEWords.shareAsk(svc.deviceLabel(bundle.device), svc.safetyCode(bundle)),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The extra note appears only when the service says the device was added through SSO.
            // The organization is always named with the fixed words "your organization".
            if (svc.addedBySSO(bundle)) Text(
                ChatPC1Words.shareToSSODevice("your organization"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Share is launched on the service's scope. Not now calls declineShare directly on
                // the main thread.
                Button(onClick = {
                    svc.scope.launch { approveShareRequests(svc, bundle, chat) }
                }) { shareButton() }
                OutlinedButton(onClick = { svc.declineShare(bundle) }) {
                    notNowButton()
                }
            }
        }
    }
    notices.forEach { notice ->
        val date = java.time.Instant.ofEpochMilli((notice.at * 1000).toLong())
        val when_ = abbreviatedDate(date)
        Text(
            if (notice.restored == true) {
                ChatE2EEWords.restored(notice.label, when_)
            } else {
                ChatE2EEWords.shared(notice.label, when_)
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/// This phone's own safety code, derived from its certificate.
@Composable
fun ChatE2EEOwnSafetyCode(certDER: ByteArray) {
    // Array keys compare by identity, so a new array with the same bytes still recomputes the
    // code.
    val code = remember(certDER) { ChatRestore.safetyCode(certDER) }
    // An empty code hides the line entirely.
    if (code.isEmpty()) return
    Text(
        ChatE2EEWords.ownSafetyCode(code),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/// "Restore my other devices": send this phone's message keys to
/// another of my devices.
@Composable
fun ChatE2EERestoreSection() {
    val chat = observedChat()
    val svc = ChatE2EEService.shared
    // targets fills in after loading, selected drives the confirmation dialog, sending disables
    // the buttons while a restore runs, and sent holds the result text. All four live only as long
    // as this composable.
    var targets by remember { mutableStateOf<List<ChatBundle>>(emptyList()) }
    var selected by remember { mutableStateOf<ChatBundle?>(null) }
    var sending by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf("") }
    val forbidden = svc.relayForbidsShare
    // Re-runs when the service's own id changes. With an empty id it skips the forced reload but
    // still reads restoreTargets.
    LaunchedEffect(svc.me) {
        if (svc.me.isNotEmpty()) svc.loadBundles(listOf(svc.me), force = true)
        targets = svc.restoreTargets()
    }
    // With no targets the whole section is hidden, including while the first load is still
    // running.
    if (targets.isEmpty()) return
    // The description is built from a list whose null entries are dropped before joining with
    // newlines. When sharing is allowed, only the first sentence shows.
    FormSection(
        "Restore my other devices",
        listOf(
            "Sends the message keys this phone holds to another device " +
                "of yours, so it can read your messages again. Check its " +
                "safety code on that device first.",
            if (forbidden) "Your relay does not allow sharing message history." else null,
        ).filterNotNull().joinToString("\n"),
    ) {
        targets.forEach { bundle ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        svc.deviceLabel(bundle.device),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "Safety code: ${svc.safetyCode(bundle)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Clicking only records the bundle to open the dialog. Sending waits for
                // confirmation, and the button is disabled when the relay forbids sharing or a
                // send is running.
                OutlinedButton(
                    onClick = { selected = bundle },
                    enabled = !forbidden && !sending,
                ) { sendMessageKeysButton() }
            }
        }
        // Shows the result text that restoreBundle reports through setSent. It is cleared each
        // time a new send starts.
        if (sent.isNotEmpty()) Text(
            sent,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    selected?.let { bundle ->
        val label = svc.deviceLabel(bundle.device)
        // Confirming closes the dialog, marks sending and clears the old result before launching.
        // restoreBundle then writes back through the two callbacks, which set this composable's
        // state.
        AlertDialog(
            onDismissRequest = { selected = null },
            text = { Text(ChatE2EEWords.restoreAsk(label, svc.safetyCode(bundle))) },
            confirmButton = {
                TextButton(onClick = {
                    selected = null
                    sending = true
                    sent = ""
                    svc.scope.launch {
                        restoreBundle(svc, bundle, chat, label, setSent = {
                            sent = it
                        }, setSending = {
                            sending = it
                        })
                    }
                }) { sendButton() }
            },
            dismissButton = {
                TextButton(onClick = { selected = null }) {
                    cancelButton()
                }
            },
        )
    }
}

/// Conversation ids of the channels I am a member of and of my DMs.
internal fun ChatStore.memberCids(): Set<String> = buildSet {
    // A channel counts only if me is in its members. DM peers come from both dmLast and dms,
    // and the set keeps each id once.
    channels.values
        .filter { it.members.contains(me) }
        .forEach { add(ChatE2EE.channelCid(it.id)) }
    (dmLast.keys + dms.keys).forEach { peer ->
        runCatching { ChatE2EE.dmCid(me, peer) }
            .getOrNull()?.let { add(it) }
    }
}

@Composable
fun ChatE2EESettingsSection() {
    val svc = ChatE2EEService.shared
    // The switch reads the collected flow, not the historyShare property, so it moves only when
    // the flow emits.
    val historyShare = svc.historyShareFlow.collectAsState()
    val forbidden = svc.relayForbidsShare
    FormSection(
        "End-to-end encryption",
        listOf(
            "When this is on and you add a device within a day, this phone asks " +
                "before sharing your message keys with it. Check its safety code " +
                "first.",
            if (forbidden) "Your relay does not allow sharing message history." else null,
            if (ChatE2EEPolicy.required) {
                "Your organization does not allow sending in conversations that are not end-to-end encrypted"
            } else {
                null
            },
        ).filterNotNull().joinToString("\n"),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
        ) {
            Text(
                "Share message history with my new devices",
                color = if (forbidden) {
                    // When the relay forbids sharing, the label is dimmed to 40% opacity and the
                    // switch is disabled.
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                modifier = Modifier.weight(1f),
            )
            // The switch reflects the flow. A toggle shows only once setting historyShare updates
            // historyShareFlow.
            Switch(
                checked = historyShare.value,
                onCheckedChange = { svc.historyShare = it },
                enabled = !forbidden,
            )
        }
        // The same share-request list as in the banner, so requests can be answered from settings
        // too.
        ChatE2EEShareRequests()
    }
}

/**
 * Shared button contents with a RowScope receiver so they can be passed straight as Button
 * content. This one is the "yes" answer to the member-list question.
 */
internal val yesButton: @Composable RowScope.() -> Unit = {
    Text("Yes, it's right")
}

/**
 * The "no" answer to the member-list question.
 */
internal val noButton: @Composable RowScope.() -> Unit = {
    Text("No")
}

/**
 * Approves a pending share request.
 */
internal val shareButton: @Composable RowScope.() -> Unit = {
    Text("Share")
}

/**
 * Declines a pending share request.
 */
internal val notNowButton: @Composable RowScope.() -> Unit = {
    Text("Not now")
}

/**
 * Opens the restore confirmation for one device.
 */
internal val sendMessageKeysButton: @Composable RowScope.() -> Unit = {
    Text("Send message keys")
}

/**
 * Confirms a restore in the dialog.
 */
internal val sendButton: @Composable RowScope.() -> Unit = {
    Text("Send")
}

/**
 * Closes the restore dialog without sending.
 */
internal val cancelButton: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
