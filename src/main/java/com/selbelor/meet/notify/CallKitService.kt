package com.selbelor.meet.notify

import android.app.Application
import android.content.Context
import com.selbelor.meet.call.CallEndpointInfo
import com.selbelor.meet.call.CallSystemHooks
import com.selbelor.meet.call.CallTelecomAudio
import com.selbelor.meet.core.AppCallNotifications
import com.selbelor.meet.core.ChatCallRoom
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.IncomingInvite
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.PhoneInvite
import com.selbelor.meet.core.PhoneWords
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The system-call side of calling: rings VoIP pushes and live invites as Telecom calls through
 * [TelecomCallProvider], keeps each call's invite, answers, declines and ends it against the
 * model and the call engine, and mirrors the call's audio to the engine.
 *
 * Whether Telecom owns the call audio is decided once in [start] by [AudioOwner] (build flag,
 * storefront country from [StorefrontGate], the debug "no CallKit" switch). Where the app owns
 * it, or Telecom refused the app, there is no provider: a call rings as the app's incoming-call
 * notification instead.
 */
class CallKitService private constructor() : com.selbelor.meet.core.CallKitService, CallTelecomAudio {

    /** One call this service knows: rung from an invite ([info] set) or started by the app. */
    private class Call(val info: IncomingCallInfo?, val room: String) {
        @Volatile var answered = false
        // Answered or declined in the app's own UI, which acts on the model itself.
        @Volatile var fromApp = false
        // Rung by the app itself: Telecom refused it.
        @Volatile var own = false
        // The last mute the system reported, so only changes reach the engine.
        @Volatile var muted = false
        var timeout: Job? = null
        val incoming: Boolean get() = info != null
    }

    @Volatile var model: MeetModel? = null
    @Volatile private var context: Context? = null
    @Volatile private var provider: TelecomCallProvider? = null
    @Volatile private var activeCalls = 0
    private val calls = ConcurrentHashMap<UUID, Call>()

    /** Main.immediate keeps timers and engine calls on the main thread. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** The audio endpoints of the system call and the one in use, mirrored by the provider. */
    val endpointsFlow = MutableStateFlow<List<CallEndpointInfo>>(emptyList())
    val currentFlow = MutableStateFlow<CallEndpointInfo?>(null)

    /** Chooses the audio owner once and, when it is the system, registers with Telecom. */
    fun start(app: Application) {
        if (context != null) return
        context = app.applicationContext
        val country = StorefrontGate.refresh(app) ?: StorefrontGate.cachedCountry()
        val owner = AudioOwner.choose(AudioOwner.decide(AudioOwner.buildFlag, country, NotifyPrefs.actAsIfNoCallKit))
        if (owner != AudioOwner.callKit) return
        provider = TelecomCallProvider.make(app, this)
        // Telecom refused the app: the app keeps the audio after all.
        if (provider == null) AudioOwner.fallBackToApp()
    }

    /** Forgets the calls, the model and the provider, so the next [start] chooses again (as [AudioOwner.resetForTests]). */
    internal fun resetForTests() {
        calls.keys.forEach(::forget)
        model = null; provider = null; context = null
        AudioOwner.resetForTests()
    }

    /** Whether calls ring and play through the system call service. */
    val callKitOn: Boolean get() = provider != null && AudioOwner.current == AudioOwner.callKit

    /** The ringtone setting changed: the ringing notification picks it up. */
    fun ringtoneChanged() {
        provider?.ringtoneChanged()
    }

    // ---- VoIP push --------------------------------------------------------------------------

    /** Verifies and opens a VoIP push ([VoIPRules]) and rings, ends or drops it; [done] runs once
     *  the call is reported, or at once when nothing rings. */
    fun handleVoIPPush(data: Map<String, String>, done: () -> Unit) {
        val input = VoIPContext(
            personKey = PushSeal.personKey(),
            sealKey = { PushSealKey.load(it) },
            callState = NotifyCache.loadCallState(),
            fallbackDevice = NotifyRefresh.identity()?.deviceID ?: "",
            settledHow = { NotifySettled.how(it) },
            // No replay record at all counts as already seen, so the push does not ring.
            recordReplay = { PushReplay.record(it) == true },
        )
        when (val d = VoIPRules.decide(data, Instant.now(), input) { calls.containsKey(it) }) {
            VoIPDecision.Duplicate, VoIPDecision.Failed -> done()
            is VoIPDecision.Ring -> ring(d.uuid, d.info, done)
            is VoIPDecision.EndNow -> {
                if (d.missed) postMissed(d.info)
                done()
            }
        }
    }

    private fun ring(uuid: UUID, info: IncomingCallInfo, done: () -> Unit, here: (() -> Unit)? = null) {
        val call = Call(info, info.room)
        calls[uuid] = call
        rang()
        call.timeout = scope.launch {
            delay(info.ringMs)
            unanswered(uuid)
        }
        // No system calls, or Telecom refused this one: the app's incoming-call notification rings instead.
        val inApp = here ?: {
            AppCallNotifications.shared.post(
                IncomingInvite(info.inviteID, info.from, "", info.room, Instant.now().epochSecond.toDouble(), mapOf("kind" to info.kind)),
            )
        }
        val p = provider
        if (p == null) {
            inApp()
            done()
            return
        }
        p.reportNewIncomingCall(uuid, CallUpdate(info.handle, info.callerName, tel = info.phone != null)) { error ->
            if (error != null) { call.own = true; inApp() }
            done()
        }
    }

    /** The ring time ran out with nobody answering: end the call and leave a missed-call notice. */
    private fun unanswered(uuid: UUID) {
        val call = calls[uuid] ?: return
        if (call.answered) return
        forget(uuid)
        telecom(call)?.reportCallEnded(uuid, CallEndedReason.unanswered)
        call.info?.let { postMissed(it) }
    }

    /** The call ringing here and not yet answered, for the watch. */
    val ringing: IncomingCallInfo? get() = calls.values.firstOrNull { it.incoming && !it.answered }?.info

    /** [ringing] as rings come and go, so the watch hears of them. */
    val rings = MutableStateFlow<IncomingCallInfo?>(null)

    private fun rang() { rings.value = ringing }

    /** The provider, for a call that Telecom rings. */
    private fun telecom(call: Call): TelecomCallProvider? = provider?.takeIf { !call.own }

    private fun forget(uuid: UUID) {
        calls.remove(uuid)?.timeout?.cancel()
        rang()
    }

    /** Posts the missed-call notice for [info], worded from the cache's names and titles. */
    private fun postMissed(info: IncomingCallInfo) {
        val cache = NotifyCache.load()
        val conv = cache?.convs?.get(info.conv)
        val kind = conv?.kind ?: if (info.conv.startsWith("dm:")) "dm" else ""
        // A DM shows no conversation title.
        val title = if (kind == "dm") "" else NotifyPreview.clean(conv?.title ?: "")
        val sender = info.phone?.let(PhoneWords::who) ?: NotifyPreview.name(cache?.people?.get(info.from), info.from)
        val words = NotifyWords.missed(sender, title, kind)
        AppCallNotifications.shared.postMissedCall(info.inviteID, info.conv, words.title, words.body)
    }

    // ---- Provider callbacks -----------------------------------------------------------------

    /** The user answered [uuid]: the model joins the invite's room unless the app already
     *  answered it. False when the call is unknown or there is no model to answer with. */
    suspend fun answer(uuid: UUID): Boolean {
        val call = calls[uuid] ?: return false
        if (call.answered) return true
        val info = call.info ?: return false
        call.answered = true
        call.timeout?.cancel()
        rang()
        NotifySettled.add(info.inviteID, "answered")
        if (call.fromApp) return true
        val m = model ?: return false
        m.answerFromNotification(info.inviteID, info.room)
        return true
    }

    /** The call [uuid] ended from the system: a ringing invite is declined, a call in progress
     *  is left. */
    fun end(uuid: UUID) {
        val call = calls[uuid] ?: return
        forget(uuid)
        val info = call.info
        if (call.answered || info == null) {
            scope.launch { CallSystemHooks.engine?.leave() }
            return
        }
        if (call.fromApp) return
        NotifySettled.add(info.inviteID, "declined")
        model?.declineInvite(info.inviteID)
    }

    /** Whether [uuid] is an outgoing call this service asked Telecom to start. */
    fun performStart(uuid: UUID): Boolean = calls[uuid]?.let { !it.incoming } == true

    /** The system changed [uuid]'s mute; only a change reaches the engine. */
    fun setMuted(uuid: UUID, on: Boolean) {
        val call = calls[uuid] ?: return
        if (call.muted == on) return
        call.muted = on
        CallSystemHooks.engine?.setMuted(on)
    }

    fun setActiveCalls(count: Int) {
        activeCalls = count
    }

    fun audioActivated() {
        CallSystemHooks.engine?.systemAudioActivated()
    }

    fun audioDeactivated() {
        CallSystemHooks.engine?.systemAudioDeactivated()
    }

    // ---- core.CallKitService ----------------------------------------------------------------

    override val hasCalls: Boolean get() = calls.isNotEmpty()

    override val inCall: Boolean get() = activeCalls > 0

    /** A live invite while the app runs: rung through the system when it owns calls. False
     *  leaves the ring to the app. */
    override fun reportLive(event: Map<String, Any?>, me: String): Boolean {
        if (provider == null) return false
        val id = event["id"] as? String ?: return false
        val uuid = PushSeal.callUUID(id)
        // Already ringing from its VoIP push; one the app rings itself (Telecom refused it) rings on the open screen too.
        calls[uuid]?.let { if (it.own) model?.ringHere(event); return true }
        val from = event["from"] as? String ?: ""
        val room = event["room"] as? String ?: ""
        val kind = event["kind"] as? String ?: "call"
        val phone = PhoneInvite.from(event["phone"])
        val conv = convKey(room, from, me)
        val name = phone?.let(PhoneWords::who)
            ?: NotifyCache.loadCallState()?.callerName(kind, from, conv, room)
            ?: NotifyPreview.name(event["from_name"] as? String, from)
        // Refused by Telecom, it rings on the model's own screen, as it does with no system calls.
        ring(uuid, IncomingCallInfo(id, kind, from, conv, room, name, phone?.number ?: from, liveRingMs, phone), {}) { model?.ringHere(event) }
        return true
    }

    override fun answerFromApp(inviteID: String): Boolean {
        val uuid = PushSeal.callUUID(inviteID)
        val call = calls[uuid] ?: return false
        answeredInApp(uuid, call)
        return true
    }

    /** The app answered [uuid] itself: the system call is answered to match (the app joins on
     *  its own), or with no system calls the ring just stops. */
    private fun answeredInApp(uuid: UUID, call: Call) {
        call.fromApp = true
        val p = telecom(call)
        if (p != null) p.request(CallAction.Answer(uuid)) {}
        else { call.answered = true; call.timeout?.cancel(); rang() }
    }

    override fun declineFromApp(inviteID: String): Boolean {
        val uuid = PushSeal.callUUID(inviteID)
        val call = calls[uuid] ?: return false
        call.fromApp = true
        val p = telecom(call)
        if (p != null) p.request(CallAction.End(uuid)) {} else forget(uuid)
        return true
    }

    /** The invite [id] was settled as [how] on [device]: recorded, and a call still ringing here
     *  for it ends with the matching reason. */
    override fun settled(id: String, how: String, device: String, myDevice: String) {
        NotifySettled.add(id, how)
        // This phone settled it itself and has already acted.
        if (device == myDevice) return
        val uuid = PushSeal.callUUID(id)
        val call = calls[uuid] ?: return
        if (call.answered) return
        forget(uuid)
        val p = telecom(call)
        if (p != null) p.reportCallEnded(uuid, VoIPRules.reason(how)) else AppCallNotifications.shared.withdraw(id)
    }

    /** The conversation a call in [room] from [from] belongs to: the DM with the caller when the
     *  room is theirs, a cached channel whose room it is, else the room itself. */
    override fun convKey(room: String, from: String, me: String): String {
        if (from.isNotEmpty() && ChatCallRoom.dm(me, from) == room) return ChatConvKey.dm(from).id
        NotifyCache.load()?.convs?.keys?.firstOrNull { k ->
            ChatConvKey.of(k)?.takeIf { it.scope == ChatConvKey.Scope.channel }?.let { ChatCallRoom.channel(it.target) == room } == true
        }?.let { return it }
        return "room:$room"
    }

    // ---- call.CallTelecomAudio --------------------------------------------------------------

    override val ownsAudio: Boolean get() = callKitOn

    override val endpoints: StateFlow<List<CallEndpointInfo>> get() = endpointsFlow

    override val current: StateFlow<CallEndpointInfo?> get() = currentFlow

    override fun requestEndpoint(id: String) {
        provider?.requestEndpoint(id)
    }

    /** The app is joining [room]: a call ringing for it is answered from the app; otherwise,
     *  while the system owns the audio, the join is started as an outgoing system call. */
    override fun willJoin(room: String) {
        calls.entries.firstOrNull { it.value.room == room }?.let { (uuid, call) ->
            if (!call.answered) answeredInApp(uuid, call)
            return
        }
        val p = provider ?: return
        if (!ownsAudio) return
        val uuid = UUID.randomUUID()
        calls[uuid] = Call(null, room)
        p.request(CallAction.Start(uuid, room)) { error -> if (error != null) forget(uuid) }
    }

    override fun joined(room: String) {
        val p = provider ?: return
        for ((uuid, call) in calls) if (call.room == room && !call.incoming) p.reportOutgoingCallConnected(uuid)
    }

    /** The app left [room]: its system call ends here, so ending it asks nothing more of the app. */
    override fun left(room: String) {
        for ((uuid, call) in calls) {
            if (call.room != room) continue
            forget(uuid)
            telecom(call)?.request(CallAction.End(uuid)) {}
        }
    }

    companion object {
        /** How long a live invite rings, as the app's own ring screen does. */
        const val liveRingMs = 30_000L

        val shared: CallKitService by lazy { CallKitService() }
    }
}
