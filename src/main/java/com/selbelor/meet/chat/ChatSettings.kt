/*
 * Builds the Compose screens for chat settings and the Calls tab. Two generic rows, a switch row
 * and a dropdown picker, are reused by every settings section below. Each section copies current
 * values into remembered state once, and every change writes both the store or preference and that
 * remembered copy, so the row redraws at once. The Calls tab keeps a stack of drill-in pages and
 * shows only the optional hooks that are non-null. Changes that alter how notifications look or
 * sound end by calling writeNotifyCache.
 */
package com.selbelor.meet.chat

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.selbelor.meet.chate2ee.ChatE2EESettingsSection
import com.selbelor.meet.chate2ee.OrgPolicyBook
import com.selbelor.meet.core.AppPushService
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.Defaults
import com.selbelor.meet.core.PushRules
import com.selbelor.meet.notify.CallKitService
import com.selbelor.meet.notify.LucidSounds
import com.selbelor.meet.notify.NotifyCacheWriter
import com.selbelor.meet.notify.NotifyMessageSound
import com.selbelor.meet.notify.NotifyPrefs
import com.selbelor.meet.views.FormSection
import com.selbelor.meet.views.LabeledContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A form toggle row. */
@Composable
fun ChatFormToggle(label: String, checked: Boolean, enabled: Boolean = true, onCheckedChange: (Boolean) -> Unit) {
    // The whole row is clickable with the switch role, so tapping the label calls onCheckedChange
    // with the negated value, while the Switch passes its own new value; both respect enabled.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.Switch) { onCheckedChange(!checked) }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A disabled label is drawn in onSurface at 40% alpha.
        Text(
            label,
            Modifier.weight(1f),
            color = if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
        )
        Spacer(Modifier.width(12.dp))
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

/** A value row that shows a dropdown of options. */
@Composable
fun <T> ChatFormPicker(label: String, selection: T, options: List<Pair<T, String>>, enabled: Boolean = true, onSelect: (T) -> Unit) {
    // Tapping the row sets this to true; dismissing the menu or choosing an item sets it back to
    // false.
    var expanded by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled) { expanded = true }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, Modifier.weight(1f))
            // Shows the title of the first option whose value equals selection; when no option
            // matches, the text is empty, and with duplicate values the first one wins.
            Text(
                options.firstOrNull { it.first == selection }?.second.orEmpty(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Aligned to the end of the Box so the menu opens near the value text rather than at the
        // label.
        DropdownMenu(expanded, onDismissRequest = { expanded = false }, modifier = Modifier.align(Alignment.CenterEnd)) {
            // Choosing an item closes the menu before onSelect runs; only the item equal to
            // selection gets the check mark.
            options.forEach { (value, title) ->
                DropdownMenuItem(
                    text = { Text(title) },
                    onClick = { expanded = false; onSelect(value) },
                    // The check mark is the recorded lambda of ComposableSingletons$ChatSettingsKt, this
                    // file's own (a capture-free lambda written here would clash with that class).
                    trailingIcon = if (value == selection) {
                        `ComposableSingletons$ChatSettingsKt`.checkIcon
                    } else {
                        null
                    },
                )
            }
        }
    }
}

/** The Calls tab: rooms, meetings and the in-room recorder, each when available. */
@Composable
fun ChatCallsTab() {
    // Its return value is not used here.
    observedChat()
    val roomsView = ChatUIHooks.roomsView
    val meetingsView = ChatUIHooks.meetingsView
    val callBackgroundPicker = ChatUIHooks.callBackgroundPicker
    val recorder = ChatUIHooks.inRoomRecorder
    // False when there is no recorder, so the row text only reads "recording" when the flow's
    // collected value is true.
    val isRecording = recorder?.activeFlow?.collectAsState()?.value == true
    val engine = ChatHooks.callEngine
    // False when there is no call engine.
    val inCall = engine?.joined == true
    var recView by remember { mutableStateOf(false) }
    // Drill-in pages, newest last.
    var page by remember { mutableStateOf(listOf<CallsPage>()) }
    // Only the top page is drawn, and each matching branch returns early so the list below is
    // skipped. If the hook for the top page is null, let yields nothing, there is no return, and
    // the main list shows while the page stays on the stack. Example: a stack of rooms then
    // background shows the background picker; Back drops it to rooms.
    when (page.lastOrNull()) {
        CallsPage.rooms -> roomsView?.let { open ->
            BackHandler { page = page.dropLast(1) }
            Column(Modifier.fillMaxSize()) {
                ChatTopBar("", { page = page.dropLast(1) })
                // The rooms view gets a callback that pushes the background page, but only when a
                // background picker hook exists.
                open { if (callBackgroundPicker != null) page = page + CallsPage.background }
            }
            return
        }
        CallsPage.meetings -> meetingsView?.let { open ->
            BackHandler { page = page.dropLast(1) }
            // The meetings view gets a callback that pops back to the list.
            open { page = page.dropLast(1) }
            return
        }
        CallsPage.background -> callBackgroundPicker?.let { open ->
            BackHandler { page = page.dropLast(1) }
            open { page = page.dropLast(1) }
            return
        }
        // An empty stack falls through to the main list.
        null -> Unit
    }

    Column(Modifier.fillMaxSize()) {
        ChatTopBar("Calls")
        LazyColumn(Modifier.fillMaxSize()) {
            // Each row is added only when its hook is non-null, so the list can be empty.
            roomsView?.let {
                item {
                    CallsRow(
                        "Rooms",
                        "Join a room and see who is in a call",
                        Icons.Outlined.Phone,
                        onClick = { page = page + CallsPage.rooms },
                    )
                    // The 56dp inset is 16dp padding plus the 24dp icon plus the 16dp spacer, so
                    // the divider starts under the text column.
                    HorizontalDivider(Modifier.padding(start = 56.dp))
                }
            }
            meetingsView?.let {
                item {
                    CallsRow(
                        "Meetings",
                        "Notes and transcripts of past calls and meetings",
                        Icons.Outlined.Description,
                        onClick = { page = page + CallsPage.meetings },
                    )
                    HorizontalDivider(Modifier.padding(start = 56.dp))
                }
            }
            // The recorder row is disabled while the engine reports a joined call.
            if (recorder != null) {
                item {
                    // While a recording is active the tap reopens it with show(); otherwise it
                    // opens the start sheet through recView.
                    CallsRow(
                        if (isRecording) "Meeting in this room (recording)" else "Record a meeting in this room",
                        "Transcribed on this phone, no network needed",
                        Icons.Outlined.Mic,
                        enabled = !inCall,
                        onClick = { if (recorder.activeFlow.value) recorder.show() else recView = true },
                    )
                }
            }
        }
    }
    // The same dismiss lambda closes the sheet and is handed to StartView, so either can reset
    // recView.
    if (recView && recorder != null) {
        val dismiss = { recView = false }
        ChatSheet(dismiss) {
            recorder.StartView(inCall, dismiss)
        }
    }
}

/**
 * A Calls tab row with a tinted icon, a title and a detail line.
 */
@Composable
private fun CallsRow(title: String, detail: String, symbol: ImageVector, enabled: Boolean = true, onClick: () -> Unit) {
    // 0.4 dims the icon and both texts when disabled, matching ChatFormToggle's disabled label.
    val alpha = if (enabled) 1f else 0.4f
    // mergeDescendants lets accessibility read the icon and both texts as one element.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(symbol, null, Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary.copy(alpha = alpha))
        Spacer(Modifier.width(16.dp))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha))
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The chat settings: messages, notifications, watch and end-to-end encryption. */
@Composable
fun ChatSettingsSection() {
    val chat = observedChat()
    // Both values are copied once with no key, so a change to chat made elsewhere is not shown
    // until the section leaves and re-enters composition.
    val readReceipts = remember { mutableStateOf(chat.readReceipts) }
    val linkPreviews = remember { mutableStateOf(chat.linkPreviews) }
    Column(Modifier.fillMaxWidth()) {
        FormSection(
            "Messages",
            "Read receipts show \"Seen\" to the people you message. Link previews: this phone opens the first https link of a message you send to show its title. Notifications follow each conversation's Notifications setting: All messages, Mentions only (mentions, replies to your messages and calls) or Off. Do not disturb silences them all. Notification settings, the default for new channels and your chat sections are the same on all your devices. Clip transcripts and translations are made on this phone; nothing is sent anywhere to do them."
        ) {
            // Each toggle writes the store first, then the local copy that drives the switch.
            ChatFormToggle("Read receipts", readReceipts.value) { chat.readReceipts = it; readReceipts.value = it }
            ChatFormToggle("Link previews", linkPreviews.value) { chat.linkPreviews = it; linkPreviews.value = it }
            val def = chat.prefs.channelDefault
            // The picker offers only the all and mentions levels for new channels.
            val index = listOf(ChatNotifyLevel.all to ChatNotifyLevel.all.title, ChatNotifyLevel.mentions to ChatNotifyLevel.mentions.title)
            // def is read from chat.prefs on every recomposition rather than remembered; the
            // choice is handed to setChannelDefault.
            ChatFormPicker("Default for new channels", def, index) { choice ->
                chat.setChannelDefault(choice)
            }
            ChatTranslateSettingsRows()
        }
        // Notification rows come from NotifySettingsSection, which reads its own state.
        NotifySettingsSection()

        // The watch section is drawn only when its hook is set.
        ChatUIHooks.watchSettingsSection?.invoke()
        ChatE2EESettingsSection()
    }
}

/** The settings for clip transcripts and translation. */
@Composable
fun ChatTranslateSettingsRows() {
    val tr = ChatTranslator.shared
    val version = tr.version.collectAsState()
    // When the key was never stored the toggle starts on; the key is written only when the user
    // flips it.
    val clip = remember { mutableStateOf(if (Defaults.standard.contains("chat.clipTranscript")) Defaults.standard.bool("chat.clipTranscript") else true) }
    val names = remember { mutableStateOf(listOf<String>()) }
    ChatFormToggle("Add a transcript to my clips", clip.value) {
        clip.value = it
        Defaults.standard.set("chat.clipTranscript", it)
    }
    // Translation rows appear only when ChatTranslator.available is true.
    if (ChatTranslator.available) {
        // Read so that a new translator version recomposes these rows.
        version.value
        // Names the resolved app language.
        val app = ChatTranslateRules.languageName(ChatTranslateRules.appLanguage(ChatTranslator.preferredLanguages()))
        // target is read from the translator on each recomposition, so the picker follows
        // targetSetting directly.
        val target = tr.targetSetting
        // Until the language list loads, names is empty and only the app-language option is
        // offered.
        val options = listOf("" to "App language ($app)") + names.value.map { it to ChatTranslateRules.languageName(it) }
        ChatFormPicker("Translate messages to", target, options) { tr.targetSetting = it }
        // Runs once each time these rows enter composition; the list is built on
        // Dispatchers.Default and skipped when already loaded.
        LaunchedEffect(Unit) {
            if (names.value.isEmpty()) names.value = withContext(Dispatchers.Default) { loadChatTranslateLanguages() }
        }
        // offer is read and written straight on the translator, with no local copy.
        val wantsOffer = tr.offer
        ChatFormToggle("Offer to translate messages in other languages", wantsOffer) { tr.offer = it }
    }
}

/** Rewrites the notification cache through the notify hooks' background path. */
private fun writeNotifyCache(chat: ChatStore) {
    // When the notify hook is null, nothing is written.
    ChatHooks.notify?.didEnterBackground(chat)
}

/** Notification settings: system permission, message alerts, previews, ringtone and sounds. */
@Composable
fun NotifySettingsSection() {
    val chat = observedChat()
    val model = LocalMeetModel.current
    val ctx = LocalContext.current

    // The relay push mode is collected as state and shown as words from PushRules.settingWords.
    val pushMode = AppPushService.shared.relayPush.collectAsState()
    val previews = remember { mutableStateOf(NotifyPrefs.previews) }
    val ring = remember { mutableStateOf(NotifyPrefs.ringtone) }
    val msgSound = remember { mutableStateOf(NotifyPrefs.messageSound) }
    val chatSounds = remember { mutableStateOf(NotifyPrefs.chatSounds) }
    val tester = remember { mutableStateOf(NotifyPrefs.actAsIfNoCallKit) }
    val msgAlerts = remember { mutableStateOf(chat.notifyMessages) }
    // Whether notifications are turned off in system Settings; refreshed on resume.
    val permissionOff = remember { mutableStateOf(false) }
    // Checked on every resume, so coming back from system Settings updates the banner; nothing
    // needs undoing on pause, so the pause block is empty.
    LifecycleResumeEffect(Unit) {
        permissionOff.value = !NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        onPauseOrDispose {}
    }
    // Why previews are forced off, or null when they are not.
    val forced = NotifySettingsWords.forced(
        OrgPolicyBook.shared.own?.previewsOff == true,
        NotifyCacheWriter.relayForcesOff(model),
    )
    // The status footer changes with CallKitService's callKitOn.
    Column(Modifier.fillMaxWidth()) {
        FormSection(
            "Notifications",
            NotifySettingsWords.statusFooter(CallKitService.shared.callKitOn),
        ) {
            // The banner and its button appear only while system notifications are off for the
            // app.
            if (permissionOff.value) {
                Column(Modifier.padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Notifications are off for Lucid Meet in your phone's Settings.")
                    TextButton({
                        // The new-task flag lets startActivity work even when ctx is not an
                        // Activity context.
                        ctx.startActivity(
                            Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }, content = `ComposableSingletons$ChatSettingsKt`.openSettingsContent)
                }
            }
            // Read-only row describing notifications while the app is closed.
            LabeledContent("Notifications when Lucid is closed", PushRules.settingWords(pushMode.value))
            ChatFormToggle("Message notifications", msgAlerts.value) {
                chat.notifyMessages = it
                msgAlerts.value = it
            }
        }
        FormSection(
            null,
            "Messages are decrypted on this phone to show who sent them and what they said. The relay and Google see neither. Paired watches and computers that mirror phone notifications show previews too.",
        ) {
            // When forced has a reason, the switch shows off and is disabled whatever the stored
            // preference says; the preference itself is left as it was. Example: an organization
            // policy with previewsOff set forces it off and shows the reason below.
            ChatFormToggle("Show message previews", forced == null && previews.value, enabled = forced == null) {
                // The preference is set before the cache rewrite so the rewritten cache reflects
                // the new choice.
                previews.value = it; NotifyPrefs.previews = it; writeNotifyCache(chat)
                // Let the watch integration know that previews changed.
                ChatUIHooks.watchChanged?.invoke()
            }
            forced?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 4.dp))
            }
            // A new ringtone is saved, CallKit is told, the cache is rewritten and the chosen
            // sound is previewed, in that order.
            ChatFormPicker("Ringtone", ring.value, NotifySettingsWords.ringtones.map { it.value to it.title }) {
                ring.value = it; NotifyPrefs.ringtone = it
                CallKitService.shared.ringtoneChanged(); writeNotifyCache(chat); LucidSounds.preview(it.file)
            }
            ChatFormPicker("Message sound", msgSound.value, NotifySettingsWords.messageSounds.map { it.value to it.title }) {
                msgSound.value = it; NotifyPrefs.messageSound = it; writeNotifyCache(chat)
                // The system option is previewed with previewSystemAlert; every other sound plays
                // its own file.
                if (it == NotifyMessageSound.system) LucidSounds.previewSystemAlert() else LucidSounds.preview(it.file)
            }
            // Debug builds only.
            if (NotifyPrefs.debugBuild) {
                // Only stores the preference; it neither rewrites the cache nor notifies CallKit.
                ChatFormToggle("Act as if CallKit is not allowed here", tester.value) {
                    tester.value = it; NotifyPrefs.actAsIfNoCallKit = it
                }
            }
        }
        FormSection(
            null,
            "A soft sound when your message is sent and when a message arrives in the conversation you are looking at. Follows the ring/silent switch.",
        ) {
            // In-conversation sounds only change the preference, with no cache rewrite.
            ChatFormToggle("Play sounds in conversations", chatSounds.value) {
                chatSounds.value = it; NotifyPrefs.chatSounds = it
            }
        }
    }
}

/** Shown in a conversation when a member's organization turned message previews off. */
@Composable
fun ChatPreviewsMemberNote(key: ChatConvKey) {
    // Emits nothing unless previews are off for this conversation because of a member.
    if (observedChat().previewsOffByMember(key)) {
        Text(
            "Message previews are off in this conversation because a member's organization turned them off.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
