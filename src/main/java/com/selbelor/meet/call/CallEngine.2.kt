package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.ChatE2EEService
import com.selbelor.meet.core.CopyDetectionBody
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.RelaySettings
import com.selbelor.meet.core.RoundTripMeter
import com.selbelor.meet.core.ThisDevice
import com.selbelor.meet.core.bool
import com.selbelor.meet.core.dict
import com.selbelor.meet.core.dicts
import com.selbelor.meet.core.int_
import com.selbelor.meet.core.str
import com.selbelor.meet.core.strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.PeerConnection

class CallEngine : CallEngineControl {

    /**
     * SupervisorJob keeps one failed child, such as a catch-up, from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal val _joined = MutableStateFlow(false)

    val joined: StateFlow<Boolean> = _joined

    private val _room = MutableStateFlow("")

    private val _myPeer = MutableStateFlow("")

    private val _lines = MutableStateFlow<List<ChatLine>>(emptyList())

    private val _recording = MutableStateFlow<Set<String>>(emptySet())

    private val _recordingPaused = MutableStateFlow<Set<String>>(emptySet())

    private val _recordingRequests = MutableStateFlow<List<Map<String, Any>>>(emptyList())

    private val _recordingAdmissionPending = MutableStateFlow(false)

    private val _recordingConsentError = MutableStateFlow("")

    /** Where the link is. A coarse state. */
    private val _link = MutableStateFlow("idle")

    /** The quality currently being delivered. */
    private val _level = MutableStateFlow(LinkLevel.full)

    val level: StateFlow<LinkLevel> = _level

    /** Why that level. */
    private val _levelReason = MutableStateFlow("start")

    /** The user's choice. LinkMode.auto means no manual override. */
    private val _mode = MutableStateFlow(LinkMode.auto)

    /** The local mute state. */
    private val _muted = MutableStateFlow(false)

    /** A short notice line. */
    internal val _notice = MutableStateFlow("")

    /** When the call began, by `now()`. */
    private val _joinedAt = MutableStateFlow<Long?>(null)

    /** The relay's STUN/TURN servers from the join reply. */
    private var iceServers: List<PeerConnection.IceServer>? = null

    private val relayRoundTrip = RoundTripMeter()

    /** Whether the room keeps history for late joiners. */
    private val _lateHistory = MutableStateFlow(false)

    // The one microphone track.
    private var micTrack: AudioTrack? = null

    private var model: MeetModel? = null

    private var client: RelayClient? = null

    private var host: Map<String, Any>? = null

    private var rseqFloor: Int? = null

    private var rseqAbove: MutableSet<Int> = HashSet()

    private var captionSeq = 0

    private var captionsOneByOne = false

    private var relayTrips: List<Double> = emptyList()

    private var upCount = 0

    private var autoDowns = 0

    private var lastAutoDown: Long? = null

    private var joinedLate = false

    private var onCaption: ((ChatLine) -> Unit)? = null

    private var onJoined: (() -> Unit)? = null

    private var onWillJoin: (() -> Unit)? = null

    suspend fun join(
        room: String,
        host: Map<String, Any>?,
        lateHistory: Boolean,
        rejoin: Boolean,
        large: Boolean,
        via: RelaySettings?,
    ) {
        val model = this.model
        val identity = model?.identity?.value
        val id = identity?.secIdentity
        val ca = identity?.caCertificate
        if (model == null || identity == null || id == null || ca == null) {
            throw MeetError.Message("Sign in first.")
        }
        // A required update blocks the join before any call state changes.
        model.updateRequired.value?.let { throw MeetError.UpdateRequiredError(it) }
        onWillJoin?.invoke()

        // Set once the joined state was touched (a live call left, or the lobby
        // entered); if the join then fails, the call falls back to idle.
        var stateTouched = false
        var joinedOk = false
        try {
            // A join onto a live call first leaves it, keeping the screen.
            if (_joined.value && !rejoin) {
                stateTouched = true
                leave(keepScreen = true)
            }
            // Lowercased so the same-room check and model.currentRoom never differ only by case.
            val roomName = room.lowercase()
            val hostAddress = host?.let { str(it, "address") }
            val hostPort = host?.let { int_(it, "port") }
            val hostPrincipal = host?.let { str(it, "principal") }
            // A hosted room dials its host and pins the host's principal;
            // everything else dials the chosen or stored relay.
            val c = if (host == null || hostAddress == null || hostPort == null || hostPrincipal == null) {
                // An explicit via wins, then the model's current relay, then the identity's own
                // relay.
                val pin = if (via != null) via else model.currentRelay ?: identity.relay
                RelayClient(pin, id, ca, identity.chainCertificates)
            } else {
                RelayClient(
                    RelaySettings(hostAddress, hostPort, hostAddress),
                    id, ca, identity.chainCertificates, hostPrincipal,
                )
            }
            // A rejoin keeps the link state it already shows.
            if (!rejoin) _link.value = "connecting"
            _notice.value = ""
            configureAudioSession()

            var body: Map<String, Any> = linkedMapOf(
                "room" to roomName,
                "client" to ThisDevice.client,
                "e2ee" to true,
                "caps" to WebAccess.joinCaps,
            )
            if (lateHistory) body = body + ("late_history" to true)
            body = CallRejoin.body(body, large)
            body = CopyDetectionBody.join(body, model.session, host != null)

            E2EECRLStore.shared.refresh(crlSource(c), listOf(ca) + identity.chainCertificates)
            // A lobby refusal waits in the lobby; any other error fails the join.
            val reply: Map<String, Any> = try {
                c.post("/v1/join", body)
            } catch (e: MeetError) {
                if (!CallStage.isLobbyRefusal(e)) throw e
                stateTouched = true
                setJoined(true)
                _link.value = "lobby"
                // The call already reads as joined while in the lobby. If waiting throws, the
                // finally block resets it to idle.
                CallStage.shared.waitInLobby(c, roomName, body)
            }

            // The client is kept only once a join reply, direct or from the lobby, has arrived.
            this.client = c
            this.host = host
            // A same-room rejoin keeps the lines already shown.
            val reentrant = rejoin && roomName == _room.value
            _room.value = roomName
            _myPeer.value = str(reply, "peer") ?: ""
            iceServers = servers(dict(reply, "ice"))
            // Sequence tracking and caption numbering start over for every joined room.
            rseqAbove = HashSet()
            rseqFloor = int_(reply, "rseq")
            captionSeq = 0
            captionsOneByOne = false
            // This room's history setting, from its own join, never a stale one.
            _lateHistory.value = dict(reply, "options")?.let { bool(it, "late_history") } ?: false

            val e2ee = ChatE2EEService.shared
            e2ee.enterRoom(roomName, str(reply, "chat_stay") ?: "")
            // Re-render the lines once the room's keys arrive.
            e2ee.setOnRoomKeys { setLines(_lines.value) }
            val history = dicts(reply, "chat").orEmpty()
            val chatLines = history.map { line(it) }
            if (!reentrant) {
                // A fresh room: this is its history.
                setLines(chatLines)
            } else {
                // A same-room rejoin adds only what isn't already shown.
                val shown = _lines.value.toMutableList()
                // Checked against the growing list, so duplicates inside the history are dropped
                // too.
                for (ln in chatLines) if (!known(ln, shown)) shown.add(ln)
                setLines(shown)
            }

            // Lines missed before joining or while away, appended after a system line.
            var captions: List<ChatLine> = emptyList()
            joinedLate = false
            val missed = dict(reply, "missed")
            val missedLines = missed?.let { dicts(it, "lines") }
            if (missed != null && !missedLines.isNullOrEmpty()) {
                val fresh = missedLines
                    .map { line(it).copy(source = ChatLine.Source.missed) }
                    .filter { !known(it) }
                if (fresh.isNotEmpty()) {
                    // late_join is read only when something new arrived. Otherwise joinedLate
                    // stays false from the reset above.
                    joinedLate = bool(missed, "late_join") == true
                    // Appended first so the system line sits above the lines it counts.
                    appendLine(
                        systemLine(
                            if (joinedLate) "${fresh.size} lines from before you joined"
                            else "${fresh.size} lines while you were away"
                        )
                    )
                    setLines(_lines.value + fresh)
                    // Held until the end of the join and handed to onCaption only after everything
                    // else is set up.
                    captions = fresh.filter { it.kind == "caption" }
                }
            }

            _recording.value = (strings(reply, "recording") ?: emptyList()).toSet()
            val recordingNotices = dicts(reply, "recording_notices").orEmpty()
            _recordingRequests.value = recordingNotices
            // Peers whose recording is paused.
            _recordingPaused.value = recordingNotices
                .mapNotNull { n -> if (bool(n, "paused") == true) str(n, "peer") else null }
                .toSet()
            _recordingAdmissionPending.value = bool(reply, "admission_pending") ?: false
            _recordingConsentError.value = ""

            // One mic track for the whole session, with echo cancellation,
            // noise suppression and auto gain on its source.
            if (micTrack == null) {
                val constraints = MediaConstraints().apply {
                    optional.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                    optional.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
                    optional.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
                }
                val source = getFactory().createAudioSource(constraints)
                micTrack = getFactory().createAudioTrack("mic", source)
            }
            // Muted, or waiting for recording admission, keeps the mic off.
            micTrack?.setEnabled(!_muted.value && !_recordingAdmissionPending.value)

            // Fresh link state: a manual mode keeps its level, auto starts at full.
            val linkLevel = if (_mode.value != LinkMode.auto) {
                // Every manual mode's rawValue must name a LinkLevel, or this throws.
                LinkLevel.from(_mode.value.rawValue)!!
            } else LinkLevel.full
            _level.value = linkLevel
            _levelReason.value = if (_mode.value == LinkMode.auto) "start" else "manual"
            upCount = 0
            autoDowns = 0
            lastAutoDown = null
            // Relay round-trip, reset per call so a stale history never colors the trend.
            relayRoundTrip.take()
            relayTrips = emptyList()

            // The call starts.
            setJoined(true)

            // The call's length counts from the first join. A same-room rejoin keeps it.
            _joinedAt.value = if (reentrant) _joinedAt.value ?: now() else now()
            // Remember the room.
            model.currentRoom = roomName

            val joinPeer = _myPeer.value.ifEmpty { "" }
            log("call: joined room=$roomName peer=$joinPeer rseq=${rseqFloor?.toString() ?: "none"} late_history=${_lateHistory.value}${if (reentrant) " (rejoin, lines kept)" else ""}")
            CallE2EE.shared.prepare(this, reply)
            CallStage.shared.joined(this, reply)

            // The principals of the chat's authors.
            val chatters = dicts(reply, "chat").orEmpty()
                .mapNotNull { str(it, "principal") }
                .toSet()
            val catchup = dict(reply, "options")?.let { dict(it, "catchup") }
            // Catch-up runs on the engine's scope and does not hold up the join.
            scope.launch { e2ee.catchUp(chatters, catchup, this@CallEngine) }

            val members = dicts(reply, "members").orEmpty()
            // Set before the offers, polling and monitor start, so an exception from any of them
            // does not undo the join in the finally block.
            joinedOk = true
            // In SFU mode there is no mesh to offer; otherwise offer every member.
            for (m in members) {
                // In SFU mode no member is offered a mesh connection.
                if (sfuMedia) continue
                val peer = str(m, "peer") ?: continue
                val p = makePeer(peer, str(m, "name") ?: "", str(m, "principal") ?: "", true)
                p.weak.value = bool(m, "weak") ?: false
                offer(p)
            }

            _link.value = "connected"
            startPolling(0)
            startMonitor()
            // While recording admission is pending, onJoined waits.
            if (!_recordingAdmissionPending.value) onJoined?.invoke()
            // Hand the missed captions to the caption listener.
            for (c in captions) onCaption?.invoke(c)
        } finally {
            // Only a join that left a live call or entered the lobby falls back to idle. A failure
            // before either step leaves the joined state as it was, and a failure after joinedOk
            // is set leaves the call joined.
            if (stateTouched && !joinedOk) {
                setJoined(false)
                _link.value = "idle"
            }
        }
    }
}
