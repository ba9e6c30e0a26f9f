package com.selbelor.meet.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.selbelor.meet.AppCore
import com.selbelor.meet.notify.NotifyCenter
import com.selbelor.meet.notify.NotifyContent
import com.selbelor.meet.notify.NotifyPrefs
import com.selbelor.meet.notify.NotifyPreview
import com.selbelor.meet.notify.NotifySound
import com.selbelor.meet.notify.NotifyWords
import com.selbelor.meet.notify.PushSeal
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Posts and handles call-related notifications through NotifyCenter. */
class AppCallNotifications private constructor() : CallNotifications {
    override fun install(model: MeetModel) {
        this.model = model
    }

    /** Prompt for notification permission once; a no-op once asked. */
    override fun requestAuthorizationOnce() {
        val d = Defaults.standard
        // The flag is stored before the request, so a dismissed or failed prompt is never shown
        // again.
        if (d.bool("notifications_asked")) return
        d.set("notifications_asked", true)
        NotifyPermission.request()
    }

    /** Alert an incoming invite, ringing unless the room is quiet. */
    override fun post(call: IncomingInvite) {
        val store = AppCore.shared.chatStore
        val (roomName, spaceName, room) = NotifyCallRooms.describe(call.room)
        // Only the exact string "live" gives a live alert; a missing or other value counts as a
        // call.
        val kind = if (call.raw["kind"] as? String == "live") "live" else "call"
        // A missing or non-numeric count is treated as 0.
        val others = (call.raw["others"] as? Number)?.toInt() ?: 0
        // An empty sender name falls back to the chat store's name, which is absent when the store
        // is null.
        val name = NotifyPreview.name(call.fromName.ifEmpty { store?.displayName(call.from) }, call.from)
        val copy = NotifyWords.incomingAlert(kind, name, roomName, spaceName, NotifyPreview.clean(room), others)
        // Quiet rooms post the alert without a ringtone.
        val sound = if (NotifyCallRooms.quiet(call.room)) NotifySound.Silent else NotifyPrefs.ringtone.alertSound
        NotifyCenter.add(
            "invite-${call.id}",
            NotifyContent(
                title = copy.title, body = copy.body, category = "LM_INVITE",
                userInfo = mapOf("id" to call.id, "room" to call.room), sound = sound, timeSensitive = true,
            ),
        )
    }

    /** Remove an invite's alert. */
    override fun withdraw(id: String) { NotifyCenter.remove(listOf("invite-$id")) }

    /** Post a missed-call alert, sealed with the person key when one is
     *  available, in place of the invite's alert. */
    fun postMissedCall(inviteID: String, conv: String, title: String, body: String) {
        val key = PushSeal.personKey()
        val content = if (key != null) {
            val thread = PushSeal.threadID(key, conv)
            val tag = PushSeal.tag(key, "missed", inviteID)
            // The sealed alert carries only the thread and tag, so this map is the only link from
            // the tag back to the conversation.
            NotifyTap.missed[tag] = conv
            NotifyContent(
                title = title, body = body, category = "missed",
                threadID = thread, userInfo = mapOf("c" to thread, "h" to tag), sound = NotifyCategory.messageSound(),
            )
        } else {
            NotifyContent(title = title, body = body, category = "missed", userInfo = mapOf("chat" to conv), sound = NotifyCategory.messageSound())
        }
        // Different ids ("invite-" and "missed-") mean the invite's alert must be removed
        // explicitly, or both would show.
        withdraw(inviteID)
        NotifyCenter.add("missed-$inviteID", content)
    }

    /** Whether to show an alert: invites, reminders and scheduled alerts are
     *  hidden while the app is in the foreground. */
    fun willPresent(id: String, category: String): Boolean {
        val engine = category == "LM_INVITE" || category == "remind" || id.startsWith("sched-")
        // Everything outside these three groups is always shown.
        return !engine || !foreground()
    }

    private fun foreground(): Boolean = try {
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    } catch (e: Exception) {
        // If the lifecycle can't be read, the app counts as backgrounded, so alerts still show.
        false
    }

    /** Act on a notification tap or action asynchronously; [done] runs when
     *  the work has finished, also on failure. */
    fun handle(tap: NotifyTapRequest, done: () -> Unit = {}) {
        // Because the scope uses SupervisorJob, a failing handler does not cancel taps launched
        // later.
        scope.launch {
            try {
                when {
                    // With no model installed, a join tap does nothing but still calls done.
                    tap.category == "LM_INVITE" && tap.action == "JOIN" ->
                        model?.answerFromNotification(tap.id, tap.room)
                    tap.category == "msg" && tap.action == "REPLY" ->
                        NotifyReply.send(tap)
                    tap.category == "mtg" && tap.action == "ACCEPT" ->
                        NotifyTap.handle(NotifyTap.Kind.Rsvp("accept"), tap)
                    tap.category == "mtg" && tap.action == "MAYBE" ->
                        NotifyTap.handle(NotifyTap.Kind.Rsvp("tentative"), tap)
                    tap.category == "mtg" && tap.action == "DECLINE" ->
                        NotifyTap.handle(NotifyTap.Kind.Rsvp("decline"), tap)
                    tap.category == "remind" && tap.action == "JOIN" ->
                        NotifyTap.handle(NotifyTap.Kind.Join, tap)
                    tap.category == "missed" && tap.action == "CALL_BACK" ->
                        NotifyTap.handle(NotifyTap.Kind.CallBack, tap)
                    tap.category == "call" && tap.action == "ANSWER" ->
                        NotifyTap.handle(NotifyTap.Kind.Answer, tap)
                    tap.category == "call" && tap.action == "DECLINE_CALL" ->
                        NotifyTap.handle(NotifyTap.Kind.Decline, tap)
                    else -> open(tap)
                }
            } finally {
                done()
            }
        }
    }

    /** Open the target of a tap with no known action: a sealed alert's chat,
     *  a meeting, or a local chat. */
    private suspend fun open(tap: NotifyTapRequest) {
        when {
            // A sealed chat takes priority over meeting and local chat fields; a tap matching none
            // does nothing.
            tap.c.isNotEmpty() -> {
                AppPushService.shared.opened(tap.c)
                if (tap.h.isNotEmpty()) NotifyTap.handle(NotifyTap.Kind.Open, tap)
            }
            tap.meeting != null -> NotifyTap.handle(NotifyTap.Kind.Open, NotifyTapRequest(meeting = tap.meeting))
            tap.chat != null -> NotifyTap.openLocal(tap.chat, tap.message)
        }
    }

    @Volatile
    var model: MeetModel? = null

    /**
     * Main.immediate starts the work at once when already on the main thread. A failed action is
     * logged instead of reaching the main thread's handler, which would end the app.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate +
        CoroutineExceptionHandler { _, e -> model?.log?.invoke("notification action: ${e.localizedDescription}") })

    companion object {
        val shared: AppCallNotifications by lazy { AppCallNotifications() }
    }
}
