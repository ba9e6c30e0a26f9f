/*
 * Builds the app's main tab shell and its overlays from the shared chat store, meet model, call
 * engine and in-room recorder. register() first fills the ChatUIHooks fields, then publishes one
 * MainTabsContent to MainTabsRegistry.content; its lambdas read flows and observed chat state
 * lazily whenever the shell invokes them. Overlays() collects four flows and recomposes on any
 * change, layering the call cover, a recording dialog, the incoming-call cover and a meeting-link
 * sheet.
 */
package com.selbelor.meet

import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.callui.CallViewCover
import com.selbelor.meet.callui.E2EESecuritySection
import com.selbelor.meet.callui.IncomingCallCover
import com.selbelor.meet.captions.CaptionService
import com.selbelor.meet.captions.CatchUpService
import com.selbelor.meet.captions.VoicesView
import com.selbelor.meet.chat.ChatDataInit
import com.selbelor.meet.chat.ChatMeetingLinkSheet
import com.selbelor.meet.chat.ChatSettingsSection
import com.selbelor.meet.chat.ChatSheet
import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.ChatUIHooks
import com.selbelor.meet.chat.YouRoute
import com.selbelor.meet.chat.observedChat
import com.selbelor.meet.chat.openURL
import com.selbelor.meet.core.ChatMeetingLink
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.notes.InRoomBanner
import com.selbelor.meet.notes.InRoomRecordingView
import com.selbelor.meet.notes.InRoomRecorder
import com.selbelor.meet.notes.MeetingLog
import com.selbelor.meet.notes.NotesEngine
import com.selbelor.meet.views.FormRow
import com.selbelor.meet.views.FormSection
import com.selbelor.meet.views.MainTabsContent
import com.selbelor.meet.views.MainTabsRegistry
import com.selbelor.meet.views.YouLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Registers the main tab content and the chat UI hooks with the shell. */
object AppTabs {
    /**
     * SupervisorJob keeps one failing child from cancelling the others. Main.immediate skips
     * re-dispatch when the caller is already on the main thread. The scope lives as long as this
     * object and is shared with the recorder source.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Each call overwrites the hook fields and the registry value, so a repeat call replaces the
     * earlier wiring rather than adding to it.
     */
    fun register() {
        // These shared instances are read once here and captured by the lambdas below.
        val store = ChatDataInit.store
        val model = AppCore.shared.model
        val engine = CallEngine.shared
        val recorder = InRoomRecorder.shared

        ChatUIHooks.docsList = `ComposableSingletons$AppTabsKt`.docsList
        ChatUIHooks.meetingsView = `ComposableSingletons$AppTabsKt`.meetingsView
        ChatUIHooks.inRoomRecorder = InRoomRecorderSource(recorder, scope)

        // joinedRoom reports a room only while joined, so a room value left over after leaving
        // is never returned. The fixed screens come from ComposableSingletons$AppTabsKt, this
        // file's own lambdas (a lambda written here again would clash with that class).
        MainTabsRegistry.content.value = MainTabsContent(
            activity = `ComposableSingletons$AppTabsKt`.activityTab,
            chat = `ComposableSingletons$AppTabsKt`.chatTab,
            calendar = `ComposableSingletons$AppTabsKt`.calendarTab,
            calls = `ComposableSingletons$AppTabsKt`.callsTab,
            activityBadge = { observedChat().unreadActivity },
            chatBadge = { observedChat().totalUnread },
            youSections = `ComposableSingletons$AppTabsKt`.youSections,
            youLinks = listOf(
                YouLink(YouRoute.saved, "Saved and reminders", Icons.Outlined.BookmarkBorder, screen = `ComposableSingletons$AppTabsKt`.savedScreen),
                YouLink(YouRoute.scheduled, "Scheduled messages", Icons.Outlined.Schedule,
                    badge = { observedChat().scheduled.size }, screen = `ComposableSingletons$AppTabsKt`.scheduledScreen),
            ),
            settingsSections = { open ->
                ChatSettingsSection()
                FormSection("Calls") {
                    // open receives a screen that takes a back callback, which VoicesView gets so
                    // it can close itself.
                    FormRow("Captions and voices", onClick = { open { back -> VoicesView(model, CaptionService.shared, CatchUpService.shared, back) } })
                }
                E2EESecuritySection()
            },
            overlay = { Overlays(model, engine, recorder, store) },
            banners = { InRoomBanner(recorder) },
            openURL = { uri: Uri -> store.openURL(uri.toString()) },
            joinedRoom = { if (engine.joined.value) engine.room.value else null },
        )
    }

    /**
     * Each collectAsState subscription triggers recomposition on change, so the overlays follow
     * call, recorder and pending-link state without extra wiring.
     */
    @Composable
    private fun Overlays(model: MeetModel, engine: CallEngine, recorder: InRoomRecorder, store: ChatStore) {
        val joined by engine.joined.collectAsState()
        val recorderState by recorder.state.collectAsState()
        val recorderShown by recorder.shown.collectAsState()
        val pendingMeetingLink by store.pendingMeetingLinkFlow.collectAsState()

        CallViewCover(engine, model)
        // The dialog needs all three conditions: the recorder is not Idle, it is marked shown, and
        // no call is joined. For example, a recording that is shown hides once a call is joined
        // and reappears after leaving. Dismissing only sets shown to false, and the recorder state
        // is left as it is.
        if (recorderState != InRoomRecorder.State.Idle && recorderShown && !joined) {
            Dialog(
                onDismissRequest = { recorder.shown.value = false },
                properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
            ) {
                InRoomRecordingView(recorder, MeetingLog.shared, NotesEngine.shared)
            }
        }
        // Gets the joined flag so it can take the current call state into account.
        IncomingCallCover(model, joined)
        // Sheet for a pending meeting link; dismissing it clears the pending link.
        pendingMeetingLink?.let { link ->
            ChatSheet(onDismiss = { store.setPendingMeetingLink(null) }) {
                // Both the outer sheet and the inner content clear the pending link, so either
                // dismiss path sets the flow back to null and removes the sheet.
                ChatMeetingLinkSheet(link, onDismiss = { store.setPendingMeetingLink(null) })
            }
        }
    }
}
