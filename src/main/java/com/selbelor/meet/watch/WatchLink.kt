package com.selbelor.meet.watch

import android.content.Context
import android.content.pm.PackageManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Wearable
import com.selbelor.meet.AppCore
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.ChatUIHooks
import com.selbelor.meet.chate2ee.ChatE2EEMark
import com.selbelor.meet.chate2ee.OrgPolicyBook
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.notify.CallKitService
import com.selbelor.meet.notify.NotifyCacheWriter
import com.selbelor.meet.notify.NotifyPrefs
import com.selbelor.meet.notify.NotifyPreview
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

// =============================================================================
// WatchLink.kt - bridges the phone's live model into the watch pushes.
//
// Triggers from the model, the chat source, the call engine, the call
// service's rings and the policy source are coalesced into one build per
// second; the snapshot is published
// only when it changed, when a forced refresh is pending, or when the hourly
// resend is due, and only while a watch with the app installed is connected.
//
// The inbound half lives here too: the shared WatchRequestHandler (WatchHost)
// answers list reads from the live model and routes writes back into the app,
// after which it kicks a refresh so the watch reflects the action.
// =============================================================================

class WatchLink private constructor() : WatchHost {

    /**
     * SupervisorJob keeps one failed collector from cancelling the others. Main.immediate keeps
     * pending, force, chat and the job fields on the main thread, so they need no lock.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Google Play Services plus telephony; decided once in [attach].
    var supported: Boolean = false
        private set

    // ---- Watch state (refreshed on each build)
    // Any connected node makes this true; [installed] separately proves the
    // watch app.
    private val _paired = MutableStateFlow(false)
    val paired: StateFlow<Boolean> = _paired.asStateFlow()
    private val _installed = MutableStateFlow(false)
    val installed: StateFlow<Boolean> = _installed.asStateFlow()
    // Last gate seen by a build.
    private val _gate = MutableStateFlow<WatchGate.Result?>(null)
    val gate: StateFlow<WatchGate.Result?> = _gate.asStateFlow()

    // ---- Wiring -------------------------------------------------------------
    private var context: Context? = null
    private var model: MeetModel? = null

    // The conversation read model, rebound when the provider hands out a
    // different source.
    var chatSource: () -> WatchChatSource? = { null }
    private var chat: WatchChatSource? = null
    private var chatJob: Job? = null

    // The call engine feed; its changes trigger a rebuild.
    var engine: WatchCallSource? = null
        set(value) {
            field = value
            engineJob?.cancel()
            engineJob = value?.let { source ->
                scope.launch { source.changes.collect { changed() } }
            }
            // Before attach there is no model to build from, so setting the engine early only
            // wires the feed.
            if (model != null) changed()
        }
    private var engineJob: Job? = null

    // The org-policy source; its changes trigger a rebuild.
    var policy: WatchPolicySource? = null
        set(value) {
            field = value
            policyJob?.cancel()
            policyJob = value?.let { source ->
                scope.launch { source.changes.collect { changed() } }
            }
            val current = model
            // A policy set after attach is bound to the model here. One set before attach is bound
            // inside attach.
            if (current != null && value != null) value.attach(current)
            if (model != null) changed()
        }
    private var policyJob: Job? = null
    // The policy expiry (seconds) whose re-evaluation is scheduled; re-arming
    // only on change avoids restarting the timer on unrelated policy refreshes.
    private var expiryAt: Long = 0
    private var expiryJob: Job? = null

    // ---- Coalescing ---------------------------------------------------------
    private var pending: Job? = null
    /**
     * Starting at 0 makes the first trigger build at once, because the computed wait is negative.
     */
    private var lastBuilt: Long = 0 // Unix milliseconds

    // ---- Last publish -------------------------------------------------------
    private var lastBody: WatchSnapshot? = null
    /**
     * Starting at 0 makes the hourly resend count as due on the first build.
     */
    private var lastSent: Long = 0 // Unix seconds
    /**
     * Starting true makes the first successful build publish even with nothing changed.
     */
    private var force = true
    private val flushing = Mutex()

    fun attach(context: Context, model: MeetModel) {
        // Idempotent: repeated attach must not double-wire observers.
        if (this.model != null) return
        val applicationContext = context.applicationContext
        this.context = applicationContext
        this.model = model
        // Binds a policy source that was assigned before attach, as install does.
        this.policy?.attach(model)

        // StateFlow collectors receive the current value on subscription, so each of these fires
        // once right away. changed() folds those calls into one build.
        scope.launch { model.phase.collect { changed(force = true) } }
        scope.launch { model.identity.collect { changed(force = true) } }
        scope.launch { model.incomingCall.collect { changed() } }
        // An invite that comes or goes may be one the system rings.
        scope.launch { model.invites.collect { changed() } }
        scope.launch { model.presenceState.collect { changed() } }
        // A ring that only the call service knows (from its VoIP push) comes or goes.
        scope.launch { CallKitService.shared.rings.collect { changed() } }

        // Coming to the foreground forces a republish.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                changed(force = true)
            }
        })

        supported = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) ==
            ConnectionResult.SUCCESS &&
            applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        // Unsupported devices keep the observers but get no inbound handler or capability
        // listener. Builds still run, but refreshWatchState reports no watch, so nothing is
        // published.
        if (!supported) return

        // Inbound route: the shared handler answers every request from the
        // watch, then a rebuild picks up whatever the request changed.
        WatchTransport.handler = object : WatchRequestHandler {
            override suspend fun answer(request: ByteArray): WatchAnswer {
                val answer = WatchRequests.answer(request, this@WatchLink)
                // Not forced: the rebuild publishes only if the request actually changed the
                // snapshot.
                changed()
                return answer
            }
        }

        // Watch app installed or removed: refresh paired/installed and republish.
        Wearable.getCapabilityClient(applicationContext)
            .addListener({ changed(force = true) }, "lucid_meet_watch")

        changed(force = true)
    }

    // ---- Refresh trigger -----------------------------------------------------

    // Collects a burst into one build, at most one per second; the build runs
    // on Main. [force] stays set until a publish succeeds.
    fun changed(force: Boolean = false) {
        // Recorded before the pending check, so a forced trigger inside a burst still forces the
        // build that is already scheduled.
        if (force) this.force = true
        bindChat() // the store may have been swapped by a fresh account
        if (pending != null) return
        // Example: last build 400 ms ago gives a 600 ms wait. Last build 1500 ms ago gives 0.
        val wait = max(
            0L,
            1000L - (System.currentTimeMillis() - lastBuilt),
        )
        pending = scope.launch(Dispatchers.Main) {
            if (wait > 0) delay(wait)
            flush()
        }
    }

    // Subscribe to the chat source the first time it exists (and again when
    // the provider hands out a different one). A missing source keeps the
    // current binding.
    private fun bindChat() {
        val source = chatSource()
        // Returning the same instance keeps the existing subscription, so nothing is collected
        // twice.
        if (source == null || source === chat) return
        chat = source
        chatJob?.cancel()
        chatJob = scope.launch { source.changes.collect { changed() } }
    }

    // ---- Gate ---------------------------------------------------------------

    // Signed out unless the phone is ready with an identity. Otherwise the
    // organization policy decides; null while no decision is possible yet
    // (no policy source, or nothing configured and no hello received).
    fun currentGate(now: Instant = Instant.now()): WatchGate.Result? {
        val model = model
            ?: return WatchGate.Result.signedOut
        val email = model.identity.value?.email
        if (model.phase.value == MeetModel.Phase.ready && !email.isNullOrEmpty()) {
            val source = policy
                ?: return null
            // An own policy that does not cover this address counts as absent.
            val own = source.own?.takeIf { it.covers(email) }
            val configured = own != null || source.ownOrg.isNotEmpty()
            // With no own policy, no org configured and no hello yet, there is nothing to decide
            // on.
            if (!configured && model.lastHello.isEmpty()) return null
            return WatchGate.evaluate(true, own, configured, now)
        }
        return WatchGate.Result.signedOut
    }

    // ---- Build + send --------------------------

    private suspend fun flush() {
        // Cleared before the build suspends, so triggers during the build schedule the next one.
        // lastBuilt is taken at the start, which keeps builds at least a second apart.
        pending = null
        val builtAt = Instant.now()
        lastBuilt = builtAt.toEpochMilli()
        bindChat()
        flushing.withLock { // serializes flushes across the publish suspension point
            refreshWatchState()
            // With no decision yet, _gate keeps its old value and force stays set.
            val result = currentGate(builtAt) ?: return
            _gate.value = result
            scheduleExpiry()
            val snapshot = snapshot(result, builtAt)
            // Compared without the build-time fields, so an unchanged body is
            // only resent when forced or when the hourly resend is due.
            val body = snapshot.copy(sent = 0L, until = null)
            // Example: lastSent 1000 and builtAt 4600 gives 3600, so a resend is due.
            val keepAlive = builtAt.epochSecond - lastSent >= resendEvery
            if (!force && body == lastBody && !keepAlive) return
            // Returning before publish leaves lastBody, lastSent and force untouched, so a later
            // build retries.
            val context = this.context ?: return
            // No watch app = nothing to receive it. lastBody does not advance,
            // so the next build sends once the app appears.
            if (!_paired.value || !_installed.value) return

            // Best effort: a failed publish is retried by the next change.
            // lastSent advances only on success.
            try {
                WatchTransport.publish(context, snapshot)
                lastBody = body
                lastSent = builtAt.epochSecond
                // force is cleared only by a successful publish.
                force = false
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is not logged as a failed send.
                throw error
            } catch (error: Exception) {
                model?.log("watch: snapshot not sent: ${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    // Re-evaluates the gate one second after the own policy expires (capped
    // at 90 days).
    private fun scheduleExpiry() {
        // Without an identity email no own policy can apply, so no timer is armed.
        val email = model?.identity?.value?.email
            ?: return
        val entry = policy?.own ?: return
        val now = Instant.now()
        // Runs only for a covering, unexpired entry whose expiry differs from the one already
        // armed. Otherwise any running timer is left as is.
        if (entry.covers(email) && !entry.expired(now) && entry.expires != expiryAt) {
            expiryAt = entry.expires
            expiryJob?.cancel()
            // entry.expires is in seconds. Example: it is 30.4 s away, so the delay is 31.4 s, or
            // 31400 ms.
            val delaySeconds = max(0.0, entry.expires - now.toEpochMilli() / 1000.0) + 1.0
            expiryJob = scope.launch {
                // 90 days is 7,776,000 s.
                delay((min(delaySeconds, 90 * 24 * 3600.0) * 1000.0).toLong())
                changed(force = true)
            }
        }
    }

    // Whether message previews may show on the watch: the local setting,
    // unless the own policy or the relay forces them off.
    private fun getPreviews(): Boolean {
        val forcedOff = policy?.own?.previewsOff == true ||
            NotifyCacheWriter.relayForcesOff(model)
        return !NotifyPreview.previewsOff(NotifyPrefs.previews, forcedOff, false)
    }

    fun snapshot(gate: WatchGate.Result, now: Instant): WatchSnapshot {
        val model = model
        // An off gate or a missing model yields a snapshot that carries only the gate.
        if (!gate.isOn || model == null) {
            return WatchSnapshots.build(gate, now, "", "", false, emptyList(), null, null)
        }
        var myState = "available"
        val chats = mutableListOf<WatchSnapshots.Chat>()
        val snapChat = chat
        if (snapChat != null) {
            snapChat.myStatus?.let { status ->
                if (!status.expired(now.toEpochMilli())) myState = status.state
            }
            // At most 20 conversations are sent, in the order the source lists them.
            for (item in snapChat.conversations.take(20)) {
                val last = item.last
                // unread is clamped to 0..Int.MAX_VALUE. The last line is hidden when the last
                // message may not show its text, or when previews are off for that conversation.
                chats += WatchSnapshots.Chat(
                    id = item.id,
                    title = item.title,
                    unread = item.unread.coerceIn(0, Int.MAX_VALUE.toLong()).toInt(),
                    at = item.lastTS,
                    from = last?.let { sender(it, snapChat) }.orEmpty(),
                    last = last?.let { text(it, snapChat) }.orEmpty(),
                    hidden = last?.let { shows(it) == false } == true ||
                        snapChat.previewsOff(item.key),
                )
            }
        }
        // A call is shown only while joined to a non-empty room. The count adds one for this
        // phone's user.
        val snapCall = engine?.takeIf { it.joined && it.room.isNotEmpty() }?.let {
            WatchCall(
                id = it.room,
                title = title(it.room),
                // Falls back to the build time when the join time is unknown.
                since = (it.joinedAt ?: now).epochSecond,
                people = it.peerCount + 1,
                muted = it.muted,
            )
        }
        // A call that rings through the system (Telecom) is not the app's ringing call.
        val snapInvite = model.incomingCall.value?.let {
            WatchIncoming(
                id = it.id,
                from = it.fromName.ifEmpty { it.from },
                title = title(it.room),
            )
        } ?: CallKitService.shared.ringing?.let { WatchIncoming(id = it.inviteID, from = it.callerName, title = title(it.room)) }
        // Our own display name, falling back to the e-mail address.
        val mine = model.identity.value?.let {
            it.name.ifEmpty { it.email } ?: ""
        }.orEmpty()
        return WatchSnapshots.build(
            gate, now, mine, myState, getPreviews(), chats, snapCall, snapInvite,
        )
    }

    // Only unencrypted or verified messages show their text on the watch.
    private fun shows(m: ChatMessage) =
        m.e2ee == ChatE2EEMark.none || m.e2ee == ChatE2EEMark.verified

    // ---- Gather helpers ------------------------------------------------------

    private fun sender(m: ChatMessage, chat: WatchChatSource): String =
        if (m.from == chat.me) "You"
        else NotifyPreview.name(m.fromName.ifEmpty { chat.displayName(m.from) }, m.from)

    private fun text(m: ChatMessage, chat: WatchChatSource): String =
        if (m.isDeleted == true) "Message deleted" else chat.previewText(m)

    // The conversation title for a room when the chat source knows it,
    // otherwise a generic label.
    private fun title(room: String): String =
        chat?.conversation(room)?.let { chat?.conversationTitle(it) }
            ?: if (room.startsWith("c-")) "Lucid Meet call" else "Room $room"

    // ---- Watch state ---------------------------------------------------------

    private suspend fun refreshWatchState() {
        val context = context
        if (context == null || !supported) {
            _paired.value = false
            _installed.value = false
            return
        }
        try {
            // FILTER_ALL also returns nodes that advertise the capability but are not reachable,
            // so installed can be true for a watch that is out of range.
            val watches = Wearable.getCapabilityClient(context)
                .getCapability(
                    "lucid_meet_watch",
                    CapabilityClient.FILTER_ALL,
                )
                .await()
                .nodes
            val nodes = Wearable.getNodeClient(context).connectedNodes.await()
            _installed.value = watches.isNotEmpty()
            // Any connected node counts as paired.
            _paired.value = watches.isNotEmpty() || nodes.isNotEmpty()
        } catch (cancelled: CancellationException) {
            // Rethrown so a cancelled build does not clear the watch state as if the lookup
            // failed.
            throw cancelled
        } catch (_: Exception) {
            // Any lookup failure is treated as no watch.
            _paired.value = false
            _installed.value = false
        }
    }

    // ---- Inbound query handler (phone side) ----------------------------------

    override fun watchGate(): WatchGate.Result =
        // The reply always carries readable text, even before a decision.
        currentGate() ?: WatchGate.Result.off(WatchWire.waiting)

    override fun watchHasChat(chat: String): Boolean {
        val current = this.chat
            ?: return false
        val target = ChatConvKey.of(chat)
            ?: return false
        return current.conversations.any { it.key == target }
    }

    override suspend fun watchMessages(chat: String): List<WatchMessage>? {
        // Only conversations in the current list can be read. Anything else answers null.
        if (!watchHasChat(chat)) return null
        val host = this.chat
            ?: return null
        val target = ChatConvKey.of(chat)
            ?: return null
        // Load history first when nothing is in memory yet.
        if (host.messages(target).isEmpty()) host.loadHistory(target)
        val reveal = getPreviews() && !host.previewsOff(target)
        // Pending and failed sends are left out, so only delivered messages reach the watch.
        return host.messages(target)
            .filterNot { it.pending || it.failed }
            .map {
                WatchMessage(
                    id = it.id,
                    from = sender(it, host),
                    // Messages that may not show get an empty line.
                    text = if (shows(it)) text(it, host) else "",
                    at = it.ts.toLong(),
                    mine = it.from == host.me,
                )
            }
            .let { WatchSnapshots.messages(it, reveal) }
    }

    override suspend fun watchSend(text: String, chat: String): String? {
        val host = this.chat
            ?: return "That conversation is not on your phone anymore."
        val key = ChatConvKey.of(chat)
            ?: return "That conversation is not on your phone anymore."
        // null means sent. Otherwise the source's own note is returned, with the generic text as a
        // fallback when the note is empty.
        return if (host.send(text, key, false)) null
        else host.note.ifEmpty { "Not connected right now. Try again when you are back online." }
    }

    override suspend fun watchSetStatus(state: String) {
        val host = this.chat
            ?: return
        // An expired status is passed as no current status.
        val current = host.myStatus?.takeUnless { it.expired() }
        // An unknown state is ignored.
        val (userMode, content) = host.statusPick(state, current)
            ?: return
        host.setStatus(userMode, content)
    }

    override val watchInCall: Boolean get() = engine?.joined == true

    override fun watchMute(on: Boolean) {
        engine?.muted = on
    }

    override suspend fun watchLeave() {
        engine?.leave()
    }

    override fun watchHasInvite(id: String): Boolean {
        val active = model ?: return false
        // An empty id never matches, even against an invite lacking an "id" entry.
        return id.isNotEmpty() &&
            (active.incomingCall.value?.id == id ||
                active.invites.value.any { it["id"] == id } || CallKitService.shared.ringing?.inviteID == id)
    }

    override fun watchAnswer(id: String) {
        val active = model ?: return
        // The ringing call takes precedence over a pending invite with the same id.
        if (active.incomingCall.value?.id == id) {
            active.answerIncoming()
            return
        }
        active.invites.value.firstOrNull { it["id"] == id }?.let { invite ->
            active.acceptInvite(invite)
            return
        }
        // A call known only from its VoIP push is answered as its notification's Join answers it.
        CallKitService.shared.ringing?.takeIf { it.inviteID == id }?.let { scope.launch { active.answerFromNotification(id, it.room) } }
    }

    override fun watchDecline(id: String) {
        val active = model ?: return
        // Any id that is not the ringing call is handed to declineInvite as is.
        if (active.incomingCall.value?.id == id) active.declineIncoming()
        else active.declineInvite(id)
    }

    companion object {
        // Seconds after which an unchanged snapshot is sent again.
        const val resendEvery = 3600L

        // One process, one link.
        val shared: WatchLink by lazy { WatchLink() }

        fun install(context: Context) {
            val shared = shared
            // Repeated installs after attach do nothing.
            if (shared.model != null) return
            // The chat store is resolved per read; the wrapper is reused while
            // the store instance stays the same.
            var cached: ChatStoreWatchSource? = null
            // Reusing the wrapper keeps the identity check in bindChat from resubscribing on every
            // trigger. A new store yields a new wrapper, and bindChat switches to it.
            shared.chatSource = {
                ChatStore.current?.let { store ->
                    cached?.takeIf { it.store === store }
                        ?: ChatStoreWatchSource(store).also { cached = it }
                }
            }
            // Engine and policy are set before attach, so their setters skip the rebuild and
            // attach's forced build covers them.
            shared.engine = CallEngineWatchSource(CallEngine.shared)
            shared.policy = OrgPolicyBookWatchSource(OrgPolicyBook.shared)
            shared.attach(context, AppCore.shared.model)
            ChatUIHooks.watchSettingsSection = ComposableSingletonsWatchLinkKt.watchSettingsSection
            ChatUIHooks.watchChanged = { shared.changed() }
        }
    }
}
