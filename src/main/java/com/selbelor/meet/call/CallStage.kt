package com.selbelor.meet.call

import com.selbelor.meet.callui.CallPerson
import com.selbelor.meet.chat.ChatPollContext
import com.selbelor.meet.chate2ee.OrgPolicyBook
import com.selbelor.meet.chate2ee.OrgPolicyVideo
import com.selbelor.meet.core.BreakoutRoom
import com.selbelor.meet.core.BreakoutState
import com.selbelor.meet.core.ChatPoll
import com.selbelor.meet.core.Defaults
import com.selbelor.meet.core.LobbyEntry
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.PhoneStay
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.SfuGrant
import com.selbelor.meet.core.StageEntry
import com.selbelor.meet.core.StageState
import com.selbelor.meet.core.dicts
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.core.str
import com.selbelor.meet.crypto.CertChain
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * The room's stage: host and presenter, the lobby, breakout rooms, polls, the phone stay, the
 * camera background and the hand-off to the large-call media server. The engine hands it the join
 * answer, every event before its own handling, and the leave. Host actions go to the relay as
 * `POST /v1/stage {action, …}`; admissions as `POST /v1/lobby/admit`.
 */
class CallStage private constructor() {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** The engine of the call this stage belongs to; set on join. */
    var engine: CallEngine? = null
        private set

    /** The large-call media plane. */
    val sfu = CallSfu()

    private val _stage = MutableStateFlow(StageState())
    val stage: StateFlow<StageState> = _stage.asStateFlow()
    /** "sfu" for a large call, else "mesh". */
    private val _media = MutableStateFlow("mesh")
    val media: StateFlow<String> = _media.asStateFlow()
    private val _phone = MutableStateFlow<PhoneStay?>(null)
    val phone: StateFlow<PhoneStay?> = _phone.asStateFlow()
    /** Polls in the room chat, by the id of the line that carries them. */
    private val _polls = MutableStateFlow<Map<String, ChatPoll>>(emptyMap())
    val polls: StateFlow<Map<String, ChatPoll>> = _polls.asStateFlow()
    internal val _toast = MutableStateFlow<StageToast?>(null)
    val toast: StateFlow<StageToast?> = _toast.asStateFlow()

    /** The background the user chose, in its stored form. */
    private val _background = MutableStateFlow(Defaults.standard.string(backgroundKey) ?: "none")
    val background: StateFlow<String> = _background.asStateFlow()
    /** The own organisation's video policy, and its name. */
    private val _orgVideo = MutableStateFlow<OrgPolicyVideo?>(null)
    val orgVideo: StateFlow<OrgPolicyVideo?> = _orgVideo.asStateFlow()
    private val _orgLabel = MutableStateFlow("")
    val orgLabel: StateFlow<String> = _orgLabel.asStateFlow()

    private var sfuTask: Job? = null
    private var returnTask: Job? = null
    /** The join waiting in the lobby, which leaving the call cancels. */
    private var lobbyTask: Job? = null

    init {
        // A policy change and an arriving team image both re-decide the camera background.
        scope.launch { OrgPolicyBook.shared.versionFlow.collect(CallStageOrgCollector(this@CallStage)) }
        scope.launch { CallBackgroundLibrary.shared.teamArrived.collect(CallStageBackgroundCollector(this@CallStage)) }
        CameraFrameSink.shared.onRequiredFailure = { reportBackgroundFailure() }
    }

    // MARK: - Who is who

    val myPeer: String get() = engine?.myPeer?.value ?: ""

    /** My principal: what the relay writes as `by` for my own actions. */
    val me: String get() = engine?.model?.identity?.value?.email?.lowercase() ?: ""

    val presenter: StageEntry? get() = _stage.value.presenter

    val amPresenter: Boolean get() = myPeer.isNotEmpty() && presenter?.peer == myPeer

    fun isHost(): Boolean {
        val s = _stage.value
        return me.isNotEmpty() && (s.host == me || s.isCohost(me))
    }

    /** The breakout room this call is in, if it is one. */
    val currentBreakoutRoom: BreakoutRoom?
        get() = _stage.value.breakout?.roomWithID(engine?.room?.value ?: "")

    /** A peer's display name, or "Someone". */
    fun name(peer: String): String {
        if (peer.isEmpty()) return "Someone"
        engine?.peer(peer)?.name?.takeIf { it.isNotEmpty() }?.let { return it }
        sfu.participants.value.firstOrNull { it.id == peer }?.name?.value?.takeIf { it.isNotEmpty() }?.let { return it }
        val s = _stage.value
        return (listOfNotNull(s.presenter) + s.requests + s.hands).firstOrNull { it.peer == peer }?.shownName ?: "Someone"
    }

    /** Everyone else in the call, from the mesh peers or the large call's participants. */
    fun people(engine: CallEngine): List<CallPerson> =
        if (_media.value == "sfu") sfu.participants.value.map { CallPerson(it.id, it.name.value, it.principal, it.muted.value) }
        else engine.peers.value.map { CallPerson(it.id, it.name, it.principal, it.muted.value) }

    fun nowSeconds(): Double = System.currentTimeMillis() / 1000.0

    // MARK: - Toasts

    /** Shows [text] as the stage toast; it clears itself after its hold. */
    fun say(text: String, actionTitle: String? = null, action: (() -> Unit)? = null) {
        if (text.isEmpty()) return
        val toast = StageToast(text, actionTitle, action)
        _toast.value = toast
        scope.launch { clearAfterHold(actionTitle, toast) }
    }

    // Clears a toast after its hold, which is longer when it carries an action. Only clears if still
    // the latest, so a newer toast that arrived meanwhile isn't wiped by this one's timer.
    internal suspend fun clearAfterHold(actionTitle: String?, toast: StageToast) {
        // The hold is 5 s for a plain toast and 10 s when it has an action.
        delay(if (actionTitle == null) 5000L else 10000L)
        if (_toast.value?.id == toast.id) _toast.value = null
    }

    // MARK: - The engine's hand-over

    /** Takes the join answer: media, phone stay, stage, polls, and the large call's media. */
    fun joined(engine: CallEngine, reply: Map<String, Any?>) {
        this.engine = engine
        val media = str(reply, "media") ?: "mesh"
        _media.value = media
        _phone.value = PhoneStay.from(reply)
        _stage.value = StageState.from(reply["stage"], engine.room.value)
        _polls.value = dicts(reply, "chat").orEmpty().mapNotNull { row ->
            val poll = ChatPoll.from(row["poll"]) ?: return@mapNotNull null
            (str(row, "id") ?: poll.id) to poll
        }.toMap()
        refreshOrgBackground()
        // Only the return time is followed here; moves come with the stage's changes.
        _stage.value.breakout.let { followBreakout(engine, it, it) }
        sfuTask?.cancel()
        sfuTask = if (media == "sfu") scope.launch { startSfu(engine) } else null
    }

    /** Fetches a media-server grant, starts the large call, and keeps mute, camera and screen
     *  in step with it. */
    private suspend fun startSfu(engine: CallEngine) {
        try {
            val fresh = engine.post("/v1/sfu/token", emptyMap())
            val grant = SfuGrant.from(fresh) ?: throw MeetError.Message("The relay sent no media server token.")
            CallE2EE.shared.noteSfuFormat(fresh)
            sfu.start(engine, grant)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            say("Could not reach the media server for this large call: " + e.localizedDescription)
            return
        }
        // The watchers run until the call is left, which cancels this task.
        coroutineScope {
            launch { watchMuted(engine, this@CallStage) }
            launch { watchCamera(engine, this@CallStage) }
            launch { watchSharing(engine, this@CallStage) }
        }
    }

    fun leaving(engine: CallEngine, keepScreen: Boolean) {
        sfuTask?.cancel(); sfuTask = null
        returnTask?.cancel(); returnTask = null
        lobbyTask?.cancel(); lobbyTask = null
        sfu.stop()
        _stage.value = StageState()
        _media.value = "mesh"
        _phone.value = null
        _polls.value = emptyMap()
        // Leaving the call screen too drops what it was showing.
        if (!keepScreen) _toast.value = null
    }

    /** Every event of the call, first. False ends the call's event handling, as when the stage
     *  moves this call to another room. */
    /** The call screen's whiteboard, which takes the room's `board` events. */
    var board: CallBoard? = null

    fun event(engine: CallEngine, e: Map<String, Any?>): Boolean {
        when (str(e, "type")) {
            "stage" -> {
                val old = _stage.value
                val next = StageState.from(e["stage"], engine.room.value)
                _stage.value = next
                RemoteControl.shared.stageChanged(old.control, next.control, str(e, "why") ?: "", str(e, "by") ?: "")
                return followBreakout(engine, old.breakout, next.breakout)
            }
            "chat", "poll" -> {
                val poll = ChatPoll.from(e["poll"]) ?: return true
                val id = str(e, "id") ?: poll.id
                _polls.value = _polls.value + (id to (_polls.value[id]?.merge(poll) ?: poll))
            }
            "phone" -> PhoneStay.from(e)?.let { stay ->
                _phone.value = stay
                sfu.phoneChanged(stay)
            }
            "board" -> board?.apply(e)
        }
        return true
    }

    // MARK: - Host actions

    /** One host or participant action on the stage, aimed at a peer. */
    suspend fun act(action: String, target: String): Boolean = act(action, mapOf("target" to target))

    /** One action on the stage; false when it did not go through. */
    suspend fun act(action: String, body: Map<String, Any?> = emptyMap()): Boolean =
        send("/v1/stage", body + ("action" to action))

    /** Posts to the relay for the call; a refusal is said as a toast and gives false. */
    private suspend fun send(path: String, body: Map<String, Any?>): Boolean {
        val engine = engine ?: return false
        return try {
            engine.post(path, body)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            say(e.localizedDescription)
            false
        }
    }

    suspend fun admit(guest: String) {
        admitting(listOf(guest))
    }

    /** Admits everyone waiting in one request. */
    suspend fun admitAll() {
        admitting(_stage.value.lobby.map { it.guest })
    }

    /** Guests go in with an admission note I sign, which the others check their standing by. */
    private suspend fun admitting(guests: List<String>) {
        if (guests.isEmpty()) return
        val admissions = try {
            _stage.value.lobby.filter { it.guest in guests && it.kind == "guest" }.associate { it.guest to admission(it) }
        } catch (e: MeetError) {
            say(e.localizedDescription)
            return
        }
        send("/v1/lobby/admit", mapOf("guests" to guests, "admissions" to admissions))
    }

    private fun admission(entry: LobbyEntry): Map<String, Any> {
        val id = engine?.model?.identity?.value?.secIdentity ?: throw MeetError.Message("Sign in first.")
        return GuestAdmission.make(
            engine?.room?.value ?: "", CallE2EE.shared.stay, myPeer, me, CertChain.pem(id.certificate),
            entry, System.currentTimeMillis(),
        ) { E2EECrypto.sign(it, id) }
    }

    /** Plans [count] breakout rooms over everyone here: picks from [assignments] (principal to
     *  room index), everyone else round-robin. */
    suspend fun planBreakout(count: Int, assignments: Map<String, Int>? = null): Boolean {
        val engine = engine ?: return false
        if (count < 1) return false
        val people = people(engine)
        val rooms = (0 until count).map { index ->
            val members = people.filterIndexed { position, person ->
                minOf(count - 1, assignments?.get(person.principal) ?: (position % count)) == index
            }.map { it.principal }
            mapOf("name" to "Breakout ${index + 1}", "members" to members)
        }
        return act("breakout_plan", mapOf("rooms" to rooms))
    }

    fun joinBreakout(entry: BreakoutRoom) {
        scope.launch { go(entry.id) }
    }

    /** Moves this call to [room], on the same host; a failure is said as a toast. */
    suspend fun go(room: String) {
        val engine = engine ?: return
        engine.goFailure(room, engine.host)?.let { say(it) }
    }

    /** Follows the breakout rooms: into my room when they open or I am moved, back to the main
     *  room when they close, and back at their return time. False when the call moves. */
    private fun followBreakout(engine: CallEngine, old: BreakoutState?, next: BreakoutState?): Boolean {
        val room = engine.room.value
        returnTask?.cancel(); returnTask = null
        if (next != null && next.open) {
            val mine = next.room(me)
            val before = old?.takeIf { it.open }?.room(me)?.id
            if (room == next.main && mine != null && mine.id != before) {
                later { go(mine.id) }
                return false
            }
            val at = next.returnAt
            if (at != null && room != next.main) returnTask = later { scheduleReturn(at, next.main) }
        } else if (old != null && old.open && room != old.main && BreakoutState.isBreakoutRoom(room)) {
            later { go(old.main) }
            return false
        }
        return true
    }

    /** Runs [block] after the event or join at hand is through, never inside it. */
    private fun later(block: suspend () -> Unit): Job = scope.launch(Dispatchers.Main) { block() }

    // Goes back to the main room at [at] (seconds), unless the call has ended or we are already there.
    internal suspend fun scheduleReturn(at: Double, main: String) {
        // A past [at] clamps to 0 ms. For example, 2.5 s ahead waits 2500 ms.
        val waitMs = (max(0.0, at - nowSeconds()) * 1000).toLong()
        delay(waitMs)
        val engine = engine ?: return
        // Stop here if the coroutine was cancelled during the wait.
        if (!currentCoroutineContext().isActive) return
        if (!engine.joined.value || engine.room.value == main) return
        go(main)
    }

    // MARK: - Lobby

    /** Waits in the lobby under a ticket until the host lets this phone in, then joins with it.
     *  A refusal, an error or a cancel leaves the lobby. */
    suspend fun waitInLobby(c: RelayClient, room: String, body: Map<String, Any>): Map<String, Any> {
        val wait = UUID.randomUUID().toString()
        val job = currentCoroutineContext()[Job].also { lobbyTask = it }
        try {
            while (true) {
                try {
                    return c.post("/v1/join", body + ("wait" to wait))
                } catch (e: MeetError) {
                    if (!isLobbyRefusal(e)) throw e
                }
                val answer = pollLobby(c, wait)
                if (str(answer, "state") == "denied") throw MeetError.Message("The host did not let you into $room.")
            }
        } catch (e: Exception) {
            // The lobby leave goes on the stage's scope, so a cancelled join ends at once and its
            // clean-up cannot land on a call started while the leave is on its way.
            scope.launch { cancelLobby(c, wait) }
            throw e
        } finally {
            if (lobbyTask === job) lobbyTask = null
        }
    }

    /** Long-polls the lobby wait endpoint. */
    internal suspend fun pollLobby(client: RelayClient, wait: String): Map<String, Any> =
        client.get(
            "/v1/lobby/wait",
            mapOf("wait" to wait),
            35L,
        )

    // MARK: - Polls

    /** How a poll in the room chat reaches the relay. */
    fun pollContext(): ChatPollContext? {
        val engine = engine ?: return null
        if (!engine.joined.value) return null
        return ChatPollContext(
            target = ChatPollContext.Target.room,
            me = me,
            isAdmin = isHost(),
            post = { path, body -> engine.pollPost(path, body) },
            get = { path, query -> engine.pollGet(path, query) },
        )
    }

    fun pollCreated(poll: ChatPoll) {
        _polls.value = _polls.value + (poll.id to poll)
    }

    // MARK: - Phone

    /** Sends a keypad tone into the phone stay. */
    suspend fun sendTone(digit: String) {
        if (!sfu.sendDtmf(digit)) throw MeetError.Message("That key did not reach the call.")
    }

    // MARK: - Large-call media

    suspend fun sharingChanged(on: Boolean) {
        sfu.setScreen(on)
    }

    // MARK: - Camera background

    /** What the camera shows behind the person, after the organisation's policy. */
    val effectiveBackground: CallBackground
        get() = CallTeamBackground.effective(_background.value, _orgVideo.value)

    val backgroundLocked: Boolean get() = _orgVideo.value?.locked == true

    val backgroundSetBy: String get() = CallTeamBackground.setBy(_orgLabel.value)

    fun setBackground(raw: String) {
        _background.value = raw
        Defaults.standard[backgroundKey] = raw
        applyBackground()
    }

    /** Re-reads the own organisation's video policy: a changed policy resets the choice to its
     *  default, and a team image not yet here is fetched. */
    fun refreshOrgBackground() {
        val book = OrgPolicyBook.shared
        val policy = book.own
        val video = policy?.video
        _orgLabel.value = policy?.label ?: ""
        val kept = Defaults.standard.string(CallTeamBackground.markerKey) ?: ""
        val (choice, marker) = CallTeamBackground.reconcile(_background.value, kept, video)
        if (marker != kept) Defaults.standard[CallTeamBackground.markerKey] = marker
        if (choice != _background.value) {
            _background.value = choice
            Defaults.standard[backgroundKey] = choice
        }
        _orgVideo.value = video
        val sha = video?.teamImage ?: ""
        val client = book.relayClient
        if (sha.isNotEmpty() && client != null && !CallBackgroundLibrary.shared.hasTeam(sha)) {
            scope.launch { fetchTeamBackground(sha, client) }
        }
        applyBackground()
    }

    /** Hands the effective background to the camera; the team image blurs until it arrives. */
    fun applyBackground() {
        val library = CallBackgroundLibrary.shared
        val video = _orgVideo.value
        val camera = when (val bg = effectiveBackground) {
            CallBackground.none -> CameraBackground.none
            CallBackground.blur -> CameraBackground.blur
            CallBackground.team -> library.teamImage(video?.teamImage ?: "")?.let { CameraBackground.image(it) } ?: CameraBackground.blur
            else -> library.image(bg)?.let { CameraBackground.image(it) } ?: CameraBackground.none
        }
        CameraFrameSink.shared.setBackground(camera, CallTeamBackground.required(video))
    }

    companion object {
        private const val backgroundKey = "call.background"

        val shared: CallStage by lazy { CallStage() }

        /** Whether a join was answered with "wait in the lobby". */
        fun isLobbyRefusal(e: MeetError): Boolean = (e as? MeetError.Http)?.answer?.let { str(it, "code") } == "lobby"
    }
}

/** Sends one poll request through [CallEngine.post]. */
internal suspend fun CallEngine.pollPost(
    path: String,
    map: Map<String, Any?>,
) = post(path, map)

/**
 * Thin wrapper that hands path and query straight to get and returns its map.
 */
internal suspend fun CallEngine.pollGet(path: String, query: Map<String, String>): Map<String, Any?> =
    get(path, query)
