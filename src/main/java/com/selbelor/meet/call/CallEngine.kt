package com.selbelor.meet.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioManager
import com.selbelor.meet.chate2ee.CJSON
import com.selbelor.meet.chate2ee.ChatE2EEMark
import com.selbelor.meet.chate2ee.ChatE2EEService
import com.selbelor.meet.chate2ee.ChatKind
import com.selbelor.meet.core.CopyDetectionBody
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.NetworkWatch
import com.selbelor.meet.core.PhoneSwitch
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.RelaySettings
import com.selbelor.meet.core.RoundTripMeter
import com.selbelor.meet.core.ThisDevice
import com.selbelor.meet.core.bool
import com.selbelor.meet.core.dict
import com.selbelor.meet.core.dicts
import com.selbelor.meet.core.double_
import com.selbelor.meet.core.getLocalizedDescription
import com.selbelor.meet.core.int
import com.selbelor.meet.core.int_
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.core.str
import com.selbelor.meet.core.strings
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.Volatile
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.Camera2Capturer
import livekit.org.webrtc.Camera2Enumerator
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.DefaultVideoDecoderFactory
import livekit.org.webrtc.DefaultVideoEncoderFactory
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack

/**
 * The call: relay signaling, WebRTC media and data channels.
 *
 * State is exposed as flows for the UI; the callbacks connect the app shell.
 */
class CallEngine private constructor() : CallEngineControl {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the rest of the scope.
     * Main.immediate runs a launch started on the main thread at once, without re-dispatching.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // MARK: wiring — the app shell plugs these in

    lateinit var context: Context
    var model: MeetModel? = null

    var onJoined: (() -> Unit)? = null
    var onLeft: (() -> Unit)? = null
    var onCaption: ((ChatLine) -> Unit)? = null
    var onWillJoin: (() -> Unit)? = null
    /**
     * Called with the new level whenever the level changes.
     */
    var onLevelChange: ((LinkLevel) -> Unit)? = null
    var onDataText: ((CallPeer, String) -> Unit)? = null
    var onDataBinary: ((CallPeer, ByteArray) -> Unit)? = null

    // Built on first use, with the shared audio device and the shared EGL context.
    private val factory: PeerConnectionFactory by lazy {
        // The factory can only be initialized with a context, so context must be set before the
        // first use of factory; otherwise the lateinit read throws. initialize runs before the
        // builder because the builder needs it.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions(),
        )
        PeerConnectionFactory.builder()
            .setAudioDeviceModule(LucidAudioDevice.shared.audioDeviceModule(context))
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true),
            )
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
    }

    // MARK: read state — what the UI observes

    internal val _joined = MutableStateFlow(false)
    override val joined: StateFlow<Boolean> = _joined.asStateFlow()
    private val _room = MutableStateFlow("")
    override val room: StateFlow<String> = _room.asStateFlow()
    private val _myPeer = MutableStateFlow("")
    val myPeer: StateFlow<String> = _myPeer.asStateFlow()
    private val _peers = MutableStateFlow<List<CallPeer>>(emptyList())
    val peers: StateFlow<List<CallPeer>> = _peers.asStateFlow()
    private val _lines = MutableStateFlow<List<ChatLine>>(emptyList())
    val lines: StateFlow<List<ChatLine>> = _lines.asStateFlow()
    // Peers currently being recorded.
    private val _recording = MutableStateFlow<Set<String>>(emptySet())
    val recording: StateFlow<Set<String>> = _recording.asStateFlow()
    // …of which are paused.
    private val _recordingPaused = MutableStateFlow<Set<String>>(emptySet())
    val recordingPaused: StateFlow<Set<String>> = _recordingPaused.asStateFlow()
    // Pending recording requests.
    private val _recordingRequests = MutableStateFlow<List<Map<String, Any?>>>(emptyList())
    val recordingRequests: StateFlow<List<Map<String, Any?>>> = _recordingRequests.asStateFlow()
    private val _recordingAdmissionPending = MutableStateFlow(false)
    val recordingAdmissionPending: StateFlow<Boolean> = _recordingAdmissionPending.asStateFlow()
    private val _recordingConsentError = MutableStateFlow("")
    val recordingConsentError: StateFlow<String> = _recordingConsentError.asStateFlow()
    private val _recordingConsentBusy = MutableStateFlow(false)
    val recordingConsentBusy: StateFlow<Boolean> = _recordingConsentBusy.asStateFlow()
    /** Where the link is. A coarse state. */
    private val _link = MutableStateFlow("idle")
    val link: StateFlow<String> = _link.asStateFlow()
    /** The quality currently being delivered. */
    private val _level = MutableStateFlow(LinkLevel.full)
    val level: StateFlow<LinkLevel> = _level.asStateFlow()
    /** Why that level. */
    private val _levelReason = MutableStateFlow("start")
    val levelReason: StateFlow<String> = _levelReason.asStateFlow()
    /** The user's choice. LinkMode.auto means no manual override. */
    private val _mode = MutableStateFlow(LinkMode.auto)
    val mode: StateFlow<LinkMode> = _mode.asStateFlow()
    private val _autoVerdict = MutableStateFlow("")
    val autoVerdict: StateFlow<String> = _autoVerdict.asStateFlow()
    /** The local mute state. */
    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted.asStateFlow()
    private val _cameraOn = MutableStateFlow(false)
    val cameraOn: StateFlow<Boolean> = _cameraOn.asStateFlow()
    private val _sharing = MutableStateFlow(false)
    val sharing: StateFlow<Boolean> = _sharing.asStateFlow()
    private val _speaker = MutableStateFlow<String?>(null)
    val speaker: StateFlow<String?> = _speaker.asStateFlow()
    // The pinned peer id.
    val pinned = MutableStateFlow<String?>(null)
    /** A short notice line. */
    internal val _notice = MutableStateFlow("")
    val notice: StateFlow<String> = _notice.asStateFlow()
    // Null when no camera permission request is pending.
    private val _cameraPermissionWanted = MutableStateFlow<Boolean?>(null)
    val cameraPermissionWanted: StateFlow<Boolean?> = _cameraPermissionWanted.asStateFlow()
    /** When the call began, by `now()`; null = not in a call. */
    private val _joinedAt = MutableStateFlow<Long?>(null)
    val joinedAt: StateFlow<Long?> = _joinedAt.asStateFlow()

    // Keeps the in-call flag and the foreground service in step with the joined state.
    private fun setJoined(v: Boolean) {
        // Setting the current value again returns here, so the foreground service is not updated
        // twice for the same state.
        if (_joined.value == v) return
        _joined.value = v
        // inCall lives in the companion and is volatile, so code on other threads sees the latest
        // joined state.
        inCall = v
        refreshForeground()
    }

    private fun refreshForeground() {
        // Needs context to be set. It is called on every join change, so it also restates the
        // current camera flag.
        CallForegroundService.update(context, _joined.value, _cameraOn.value)
    }

    // A manual mode also fixes the link level to match it.
    fun setMode(m: LinkMode) {
        _mode.value = m
        if (m != LinkMode.auto) {
            // Every mode other than auto must have a LinkLevel with the same rawValue. Otherwise
            // this throws a NullPointerException.
            val level = LinkLevel.from(m.rawValue)!!
            setLevel(level)
        }
    }

    /**
     * Clearing to null marks the pending request as handled.
     */
    fun cameraPermissionAsked() { _cameraPermissionWanted.value = null }

    // MARK: transport — relay signaling, WebRTC media

    // Relay client of the current call; polling stops once it is null.
    private var client: RelayClient? = null
    var host: Map<String, Any?>? = null
        private set
    /** The relay's STUN/TURN servers from the join reply. */
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    /// Measured relay round trip, fed by the link report's post.
    private val relayRoundTrip = RoundTripMeter()
    /** Whether the room keeps history for late joiners. */
    private val _lateHistory = MutableStateFlow(false)
    val lateHistory: StateFlow<Boolean> = _lateHistory.asStateFlow()
    var joinedLate = false
        private set

    private val _externalRoute = MutableStateFlow(false)
    val externalRoute: StateFlow<Boolean> = _externalRoute.asStateFlow()

    // Weak-relay flag, sent with each link report.
    private val _relayWeak = MutableStateFlow(false)
    val relayWeak: StateFlow<Boolean> = _relayWeak.asStateFlow()
    private var relayTrips: List<Double> = emptyList()
    private var relayStrainAt: Long? = null

    // Four times the fastest relay round trip seen, but never below relaySlow seconds.
    private val relaySlowAfter: Double
        get() = maxOf(Companion.relaySlow, 4.0 * (relayTrips.minOrNull() ?: 0.0))

    // The rseq the followed sequence covers contiguously through, plus the rseqs heard
    // above it while a gap persists.
    private var rseqFloor: Int? = null
    private var rseqAbove: MutableSet<Int> = HashSet()

    // MARK: media — mic/camera/screen publication and remote tracks

    private var upCount = 0
    private var autoDowns = 0
    private var lastAutoDown: Long? = null

    // The one microphone track.
    private var micTrack: AudioTrack? = null
    private var cameraSource: VideoSource? = null
    private var cameraCapturer: Camera2Capturer? = null
    private var cameraHelper: SurfaceTextureHelper? = null
    /** The local camera's live track. */
    private val _localCameraTrack = MutableStateFlow<VideoTrack?>(null)
    val localCameraTrack: StateFlow<VideoTrack?> = _localCameraTrack.asStateFlow()
    private var screenSource: VideoSource? = null
    var screenTrack: VideoTrack? = null
        private set
    private var monitorTask: Job? = null
    private var pollTask: Job? = null
    // Highest event seq seen so far; sent as "after" on each poll.
    private var pollAfter = 0
    // The running reconnect; null when no reconnect is in flight. Nulled by its own
    // completion handler.
    internal var rejoinTask: Job? = null

    private var routeObserver: AudioDeviceCallback? = null
    private var commListener: AudioManager.OnCommunicationDeviceChangedListener? = null
    private var telecomWatch: Job? = null

    private var holeTask: Job? = null

    private var captionSeq = 0

    private var captionSendingSince: Long? = null

    /** Set when the relay has no batch endpoint (404); captions then go one
     *  line per request. */
    private var captionsOneByOne = false

    private val speakerSince = HashMap<String, Long>()
    private var speakerQuietSince: Long? = null

    // MARK: audio routes

    private val _audioOptions = MutableStateFlow<List<AudioOutputOption>>(AudioRoutes.options(emptyList(), true))
    val audioOptions: StateFlow<List<AudioOutputOption>> = _audioOptions.asStateFlow()
    private val _audioCurrent = MutableStateFlow("speaker")
    val audioCurrent: StateFlow<String> = _audioCurrent.asStateFlow()
    /**
     * Output starts on the built-in receiver until a choice or route change replaces it.
     */
    private var audioChoice: AudioChoice = AudioChoice("receiver")

    /**
     * This is a no-op while model is null.
     */
    internal fun log(line: String) { model?.log?.invoke(line) }

    /**
     * This is wall-clock time in milliseconds, so it can jump when the device clock changes.
     */
    internal fun now(): Long = System.currentTimeMillis()

    private fun setLines(v: List<ChatLine>) {
        // StateFlow drops a value equal to the current one, so setting an equal list notifies
        // nobody.
        _lines.value = v
    }

    private fun appendLine(line: ChatLine) {
        val flow = _lines
        // The new list always has one more element, so it never equals the old one and observers
        // always get an emission. The read and the write are separate steps.
        flow.value = flow.value + line
    }

    suspend fun join(
        room: String,
        host: Map<String, Any?>? = null,
        lateHistory: Boolean = false,
        rejoin: Boolean = false,
        large: Boolean = false,
        via: RelaySettings? = null,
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
            e2ee.onRoomKeys = { setLines(_lines.value) }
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
                val source = factory.createAudioSource(constraints)
                micTrack = factory.createAudioTrack("mic", source)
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
            scope.launch { joinCatchUpTask(e2ee, chatters, catchup) }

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

    // ── CRL verification source ─────────────────────────────────────

    private fun crlSource(c: RelayClient): E2EECRLSource = RelayCrlSource(c)

    // ── recording admission/control ───────────────────────────────────
    private suspend fun admitRecordingParticipant(members: List<Map<String, Any?>>) {
        // Admission runs once per pending state. The flag is cleared before any side effect, so a
        // repeated call returns at once and cannot re-enable the mic or send offers twice.
        if (!_recordingAdmissionPending.value) return
        _recordingAdmissionPending.value = false
        // The mic is only turned on at admission, and it honours a mute chosen while waiting.
        micTrack?.setEnabled(!_muted.value)
        onJoined?.invoke()
        for (member in members) {
            val id = str(member, "peer") ?: continue
            // Offers go only to members who are not this peer and not already known. A member
            // without a "peer" id is skipped.
            if (id != _myPeer.value && peer(id) == null) {
                val fresh = makePeer(id, str(member, "name") ?: "",
                    str(member, "principal") ?: "", true).also {
                    it.weak.value = bool(member, "weak") == true
                }
                offer(fresh)
            }
        }
    }

    suspend fun answerRecordingConsent(request: String, accepted: Boolean) {
        // Only one consent request can be in flight. Later calls return silently until the finally
        // block clears the busy flag.
        if (_recordingConsentBusy.value) return
        _recordingConsentBusy.value = true
        _recordingConsentError.value = ""
        try {
            val r = post("/v1/recording/consent", mapOf("request" to request, "accepted" to accepted))
            if (bool(r, "ok") != true) throw MeetError.Message("Recording consent was not acknowledged. Try again.")
            val updated = _recordingRequests.value.toMutableList()
            val i = updated.indexOfFirst { str(it, "request") == request }
            if (i >= 0) {
                // The list is rebuilt rather than mutated so that the new value differs and the
                // StateFlow emits it.
                updated[i] = updated[i] + ("accepted" to accepted)
                _recordingRequests.value = updated
            }
            // Declining while admission is still pending tears the call down. The return skips
            // admission, and finally still clears the busy flag.
            if (!accepted && _recordingAdmissionPending.value) {
                leave()
                _notice.value = "You declined recording and did not join the call."
                return
            }
            // Admission happens only when the reply explicitly reports false. A missing key leaves
            // the participant pending.
            if (bool(r, "admission_pending") == false) {
                admitRecordingParticipant(dicts(r, "members") ?: emptyList())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _recordingConsentError.value = e.localizedDescription
        } finally {
            _recordingConsentBusy.value = false
        }
    }

    // ── join / leave ─────────────────────────────────────────────────
    override suspend fun leave() {
        leave(false)
    }

    suspend fun leave(keepScreen: Boolean) {
        CallStage.shared.leaving(this, keepScreen)
        CallE2EE.shared.end()
        ChatE2EEService.shared.enterRoom("", "")
        ChatE2EEService.shared.onRoomKeys = null
        pollTask?.cancel(); pollTask = null
        rejoinTask?.cancel(); rejoinTask = null
        monitorTask?.cancel(); monitorTask = null
        holeTask?.cancel(); holeTask = null
        rseqFloor = null; rseqAbove = HashSet()
        _lateHistory.value = false
        relayStrainAt = null
        _relayWeak.value = false
        // Client and peer id are captured first because both are cleared below, before the /leave
        // post that needs them.
        val c = client
        val self = _myPeer.value
        for (p in _peers.value) {
            closePeer(p)
        }
        _peers.value = emptyList()
        stopCamera(); stopShare()
        if (!keepScreen) setJoined(false)
        // With keepScreen the call screen stays and shows "connecting" instead of "idle".
        _link.value = if (keepScreen) "connecting" else "idle"
        _speaker.value = null; pinned.value = null
        _joinedAt.value = null
        _recording.value = emptySet(); _recordingPaused.value = emptySet(); _recordingRequests.value = emptyList()
        _recordingAdmissionPending.value = false
        _recordingConsentError.value = ""
        // Cleared before the post, so that a call joined while the relay is still answering it is not touched.
        client = null
        _myPeer.value = ""
        model?.currentRoom = ""
        // Release audio unless the system call integration owns it.
        if (CallSystemHooks.telecom?.ownsAudio != true) releaseAudio()
        onLeft?.invoke()
        // The post runs to its end even when the caller's scope goes with the call screen that the change above closed.
        withContext(NonCancellable) {
            // /leave is only sent when there was a client and this side had been given a peer id.
            if (c != null && self.isNotEmpty()) {
                // A failed /leave is not surfaced to the user.
                try {
                    c.post("/v1/leave", mapOf("peer" to self), 5)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {}
            }
        }
    }

    // ── audio output route ───────────────────────────────────────────

    private val audioManager: AudioManager get() = context.getSystemService(AudioManager::class.java)!!

    /** Configures the audio session: the mode, the route, and (once) the device and
     * Telecom observers. */
    private fun configureAudioSession() {
        val am = audioManager
        // In-communication mode only when the system call doesn't own the audio.
        if (!applyAudioOwner()) { am.setMode(AudioManager.MODE_IN_COMMUNICATION) }
        applyRoute()
        // routeObserver guards both registrations: the device callback and the
        // communication-device listener are added together, once.
        if (routeObserver == null) {
            val cb = object : android.media.AudioDeviceCallback() {
                override fun onAudioDevicesAdded(addedDevices: Array<out android.media.AudioDeviceInfo>) {
                    scope.launch { routeOnDeviceAdded(this@CallEngine) }
                }
                override fun onAudioDevicesRemoved(removedDevices: Array<out android.media.AudioDeviceInfo>) {
                    scope.launch { routeOnDeviceRemoved(this@CallEngine) }
                }
            }
            routeObserver = cb
            am.registerAudioDeviceCallback(cb, null)
            val listener = AudioManager.OnCommunicationDeviceChangedListener {
                scope.launch { routeOverride(this@CallEngine) }
            }
            commListener = listener
            am.addOnCommunicationDeviceChangedListener(context.mainExecutor, listener)
        }
        // Watch the system Telecom call once it exists.
        val telecom = CallSystemHooks.telecom
        // The watch and the one-time sync start only for the first Telecom session seen.
        if (telecom != null && telecomWatch == null) {
            telecomWatch = scope.launch { collectCurrentForRoute(telecom, this@CallEngine) }
            scope.launch { collectEndpointsForRoute(telecom, this@CallEngine) }
        }
    }

    private fun releaseAudio() {
        val am = audioManager
        // The pinned device is cleared before leaving communication mode.
        am.clearCommunicationDevice()
        am.setMode(AudioManager.MODE_NORMAL)
    }

    /** Tells the audio gate whether the system call owns the audio; returns that. */
    private fun applyAudioOwner(): Boolean {
        val telecom = CallSystemHooks.telecom
        val owns = telecom != null && telecom.ownsAudio
        LucidAudioDevice.shared.gate.systemActivates = owns
        return owns
    }

    override fun systemAudioActivated() {
        // Runs first so the gate's systemActivates flag is current before the device is activated.
        applyAudioOwner()
        LucidAudioDevice.shared.systemActivated()
        CallSfu.systemAudio(true)
        applyRoute()
        log("call: audio session activated by the system call mode=" + audioManager.mode)
    }

    /**
     * Neither the gate flag nor the route is changed here.
     */
    override fun systemAudioDeactivated() {
        LucidAudioDevice.shared.systemDeactivated()
        CallSfu.systemAudio(false)
        log("call: audio session deactivated by the system call mode=" + audioManager.mode)
    }

    fun chooseAudio(id: String) {
        audioChoice = AudioChoice(id)
        // Any id other than "receiver" or "speaker" is logged as "device", so device ids stay out
        // of the log.
        log("call: audio output chosen " + (if (id != "receiver" && id != "speaker") "device" else id))
        applyRoute()
    }

    internal fun routeChanged(reason: RouteChangeReason) {
        audioChoice = AudioRoutes.choice(reason, audioChoice, AudioRoutes.devices(availablePorts()))
        // Some reasons re-apply the route; the rest only republish the current state.
        if (AudioRoutes.reapplies(reason)) {
            applyRoute()
            return
        }
        refreshRoute()
    }

    /** The Telecom session, only while it owns the audio. */
    private fun telecomOwns(): CallTelecomAudio? {
        val telecom = CallSystemHooks.telecom
        if (telecom != null && telecom.ownsAudio) {
            return telecom
        }
        return null
    }

    private fun endpointPort(e: CallEndpointInfo): AudioPort =
        AudioPort(
            e.id,
            e.name,
            // Telecom endpoint type codes.
            when (e.type) {
                1 -> AudioPortType.builtInReceiver
                2 -> AudioPortType.bluetoothHFP
                3 -> AudioPortType.headsetMic
                4 -> AudioPortType.builtInSpeaker
                5 -> AudioPortType.airPlay
                else -> AudioPortType.other
            },
        )

    private fun availablePorts(): List<AudioPort> {
        val audio = telecomOwns()
        if (audio != null) {
            // Telecom's endpoints are used while it owns the audio, otherwise the AudioManager's
            // devices; both become AudioPort values.
            return audio.endpoints.value.map { endpointPort(it) }
        }
        return audioManager.availableCommunicationDevices.map { AudioPort.of(it) }
    }

    private fun currentPort(): AudioPort? {
        val audio = telecomOwns()
        if (audio != null) {
            return audio.current.value?.let { endpointPort(it) }
        }
        return audioManager.communicationDevice?.let { AudioPort.of(it) }
    }

    private fun applyRoute() {
        val ports = availablePorts()
        val devices = AudioRoutes.devices(ports)
        val cur = currentPort()
        val externalNow = cur != null && AudioRoutes.externalOutputs.contains(cur.type)
        val plan = AudioRoutes.plan(audioChoice, devices, externalNow)
        fun of(type: AudioPortType): AudioPort? = ports.firstOrNull { it.type == type }
        var target: AudioPort? = when {
            plan.loudspeaker -> of(AudioPortType.builtInSpeaker)
            // A preferred input of "builtInMic" means the built-in receiver.
            plan.preferredInput == "builtInMic" -> of(AudioPortType.builtInReceiver)
            plan.preferredInput != null -> ports.firstOrNull { it.uid == plan.preferredInput }
            else -> null
        }
        val audio = telecomOwns()
        if (audio != null) {
            if (target == null) {
                // While Telecom owns the audio a target is always sought: with no planned port,
                // the last entry of the device list is used.
                target = devices.lastOrNull()
            }
            // Only asks Telecom to switch when the wanted endpoint differs from the current one,
            // so repeated route passes do not send duplicate requests.
            if (target != null && audio.current.value?.id != target.uid) {
                audio.requestEndpoint(target.uid)
            }
        } else {
            val am = audioManager
            if (target != null) {
                // The port uid is matched against the device id in decimal string form.
                val info = am.availableCommunicationDevices.firstOrNull { it.id.toString() == target.uid }
                // Sets the device only when it is not already the communication device.
                if (info != null && am.communicationDevice?.id != info.id) {
                    am.setCommunicationDevice(info)
                }
            } else {
                // No target: drop a pinned loudspeaker so the default route applies.
                val dev = am.communicationDevice
                // Only a pinned loudspeaker is cleared; any other pinned device stays as it is.
                if (dev != null && AudioPortType.of(dev.type) == AudioPortType.builtInSpeaker) {
                    am.clearCommunicationDevice()
                }
            }
        }
        refreshRoute()
    }

    /** Publishes the audio options, the current output and the external-route flag. */
    internal fun refreshRoute() {
        val ports = availablePorts()
        val devices = AudioRoutes.devices(ports)
        val hasReceiver = ports.any { it.type == AudioPortType.builtInReceiver }
        val options = AudioRoutes.options(devices, hasReceiver)
        val cur = currentPort()
        val current = AudioRoutes.current(listOfNotNull(cur), listOfNotNull(cur), devices)
        if (_audioOptions.value != options) {
            _audioOptions.value = options
        }
        if (_audioCurrent.value != current) {
            _audioCurrent.value = current
        }
        val external = cur != null && AudioRoutes.externalOutputs.contains(cur.type)
        if (_externalRoute.value != external) {
            _externalRoute.value = external
        }
    }

    suspend fun post(path: String, body: Map<String, Any?>): Map<String, Any?> {
        val c = client ?: throw MeetError.Message("Not in a call.")
        if (_myPeer.value.isEmpty()) throw MeetError.Message("Not in a call.")
        // Adding the pair last means this call's peer id replaces any "peer" key the caller put in
        // the body.
        return c.post(path, body + ("peer" to _myPeer.value))
    }

    suspend fun get(path: String, query: Map<String, String>): Map<String, Any?> {
        val c = client ?: throw MeetError.Message("Not in a call.")
        if (_myPeer.value.isEmpty()) throw MeetError.Message("Not in a call.")
        return c.get(path, query + ("peer" to _myPeer.value))
    }

    // ── Chat ─────────────────────────────────────────────────────────

    /**
     * Send a post: sealed for the room when everyone in the call is in the chat,
     * plain otherwise.
     */
    @Throws(MeetError.Message::class)
    suspend fun sendChat(text: String) {
        val svc = ChatE2EEService.shared
        if (!CallE2EE.shared.everyoneInChat) {
            // Not everyone in the call is in the chat: the message goes plain.
            post("/v1/chat", mapOf("text" to text))
                .let { noteRseq(it.int("rseq")) }
            return
        }
        // Everyone is in the chat but the room is not encrypted: this throws rather than falling
        // back to a plain post.
        if (!svc.roomEncrypted) throw MeetError.Message("This message could not be verified")
        val body = CJSON.obj(
            "t" to CJSON.str(text),
            "m" to CJSON.array(emptyList()),
        )
        val sealed = svc.sealRoom(ChatKind.post, body)
        val resp = post(
            "/v1/chat",
            mapOf("id" to sealed.mid, "enc" to sealed.enc),
        )
        noteRseq(resp.int("rseq"))
    }

    /**
     * Re-opens the timeline lines that are still waiting in the room's sealed book,
     * keeping each line's source.
     */
    fun reopenSealedLines() {
        val waiting = ChatE2EEService.shared.roomWaiting
        if (waiting.isNotEmpty()) {
            var changed = false
            val arr = _lines.value.toMutableList()
            for ((id, view) in waiting) {
                val idx = arr.indexOfFirst { it.id == id }
                if (idx >= 0) {
                    // The line is rebuilt from the sealed view, but its original source is carried
                    // over; waiting ids with no timeline line are skipped.
                    arr[idx] = line(view).copy(source = arr[idx].source)
                    changed = true
                }
            }
            // The timeline is published only when at least one line was replaced.
            if (changed) setLines(arr)
        }
    }

    /** Adds a received event to its line (once per event id) and refreshes the line's reactions. */
    private fun applyLineEvent(m: Map<String, Any?>) {
        val id = m.str("id") ?: return
        val event = m.dict("event") ?: return
        val chatId = event.str("id") ?: return
        val idx = _lines.value.indexOfFirst { it.id == id }
        // Events for lines not yet in the timeline are dropped, not kept for later.
        if (idx < 0) return
        // This map lives in the companion object, so it is shared by every engine and outlives any
        // one call.
        val accum = lineEvents[id] ?: emptyList()
        // An event whose id is already stored for this line is ignored, so a repeated delivery
        // does not change the reactions.
        if (accum.any { it.str("id") == chatId }) return
        val next = accum + listOf(event)
        lineEvents[id] = next
        val arr = _lines.value.toMutableList()
        arr[idx] = arr[idx].copy(
            reactions = ChatE2EEService.shared.roomReactions(next, id),
        )
        setLines(arr)
    }

    /** Only the rseq of a stored line is noted. */
    suspend fun sendCaptions(batch: List<CaptionOut>): List<CaptionAnswer> {
        val c = client; val first = batch.firstOrNull()
        if (c == null || _myPeer.value.isEmpty() || first == null) {
            throw MeetError.Message("Not in a call.")
        }
        // The call key has not arrived yet.
        if (CallE2EE.shared.active.value && !CallE2EE.shared.keyed.value) {
            throw MeetError.Message("Waiting for the call key.")
        }
        refreshRelayWeak()
        val started = now()
        captionSendingSince = started
        try {
            // In one-by-one mode only the first line is sent, so the caller gets a single answer
            // and must resend the rest.
            val out = if (captionsOneByOne) {
                listOf(sendOneCaption(c, first))
            } else {
                sendCaptionBatch(c, batch.take(20))
                // take(20): at most twenty lines go in one batch request.
            }
            // The elapsed now() difference is divided by 1000, so 2500 becomes 2.5, which
            // noteRelay compares with relaySlowAfter.
            noteRelay(false, (now() - started) / 1000.0)
            return out
        } catch (e: MeetError) {
            // Client errors (4xx) do not mark the relay weak.
            val s = e.status
            if (s != null && s in 400..499) throw e
            // If the client was replaced during the send, the failure is not counted against the
            // new relay.
            if (client === c) noteRelay(true, 0.0)
            throw e
        } catch (e: CancellationException) {
            // Cancellation passes straight through without marking the relay weak.
            throw e
        } catch (e: Exception) {
            if (client === c) noteRelay(true, 0.0)
            throw e
        } finally {
            // This runs on every exit, including rethrown errors and cancellation.
            if (captionSendingSince != null) captionSendingSince = null
        }
    }

    /**
     * One batch request; per-line refusals come back in the reply. On a 404
     * or a batch-level refusal only the first line is sent on its own.
     */
    private suspend fun sendCaptionBatch(c: RelayClient, batch: List<CaptionOut>): List<CaptionAnswer> {
        val body = linkedMapOf<String, Any?>(
            "peer" to _myPeer.value, "weak" to _relayWeak.value,
            "lines" to batch.map { sealed(it) },
            "sent_ms" to System.currentTimeMillis()
        )
        suspend fun oneByOne(): List<CaptionAnswer> {
            // Once set, every later sendCaptions call on this engine takes the single-line path.
            captionsOneByOne = true
            log("captions: the relay takes no caption batches, one request per line for this seat")
            return listOf(sendOneCaption(c, batch[0]))
        }
        val reply = try {
            c.post("/v1/captions", body)
        } catch (e: MeetError) {
            // Only a 404 switches to one line per request.
            if (e.status == 404) return oneByOne()
            // For these refusals the remaining lines get no answer at all.
            if (e.status != null && e.status in listOf(400, 403, 409, 413)) {
                // Batch-level refusal: send the first line on its own.
                return listOf(sendOneCaption(c, batch[0]))
            }
            throw e
        }
        val rows = dicts(reply, "lines") ?: emptyList()
        // The rseq of each stored line comes back in these rows.
        if (rows.isEmpty()) {
            throw MeetError.Message("The relay answered no caption lines.")
        }
        // Extra rows beyond the batch are dropped, and fewer rows yield fewer answers than lines
        // sent.
        return rows.take(batch.size).map { row ->
            val reason = str(row, "refused")
            if (reason != null) CaptionAnswer.Refused(reason)
            else {
                noteRseq(int_(row, "rseq"))
                CaptionAnswer.Stored(row)
            }
        }
    }

    /** Refreshes the shared CRL store for the identity's CA and chain certificates. */
    suspend fun refreshCRL() {
        val c = client ?: return
        val id = model?.identity ?: return
        val rec = id.value ?: return
        val ca = rec.caCertificate ?: return
        E2EECRLStore.shared.refresh(crlSource(c), listOf(ca) + rec.chainCertificates)
    }

    private fun sealed(line: CaptionOut): Map<String, Any?> {
        // The map is copied so sealing never alters the caller's line.body.
        val body = LinkedHashMap(line.body)
        // When sealCaption returns null, whatever "text" line.body held is sent unchanged.
        CallE2EE.shared.sealCaption(line.text, line.cseq)?.let { body["text"] = it }
        return body
    }

    private suspend fun sendOneCaption(c: RelayClient, line: CaptionOut): CaptionAnswer {
        // A single-line request has no batch envelope, so the peer goes in each body.
        val body: Map<String, Any?> = LinkedHashMap(sealed(line)).apply { put("peer", _myPeer.value) }
        return try {
            val reply = c.post("/v1/caption", body)
            noteRseq(int_(reply, "rseq"))
            CaptionAnswer.Stored(reply)
        } catch (e: MeetError) {
            if (e.status != null && e.status in listOf(400, 403, 409, 413)) {
                CaptionAnswer.Refused(e.localizedDescription)
            } else throw e
        }
    }

    private fun noteRelay(failed: Boolean, seconds: Double) {
        // A failure and a slow reply both stamp the strain time, and the weak flag is recomputed
        // either way.
        if (failed || seconds > relaySlowAfter) {
            relayStrainAt = now()
        }
        refreshRelayWeak()
    }

    // Recompute from both sources and publish only on an actual transition,
    // with one log line so the state is traceable.
    private fun refreshRelayWeak() {
        val now = now()
        val asSender = captionSendingSince?.let { now - it }
        val recent = relayStrainAt?.let { now - it }
        // Elapsed times are in milliseconds, so both are divided by 1000 to compare in seconds. A
        // strain 20 s ago keeps the link weak; at 31 s only a caption still sending past
        // relaySlowAfter does.
        val weak = (asSender != null && (asSender / 1000.0) > relaySlowAfter) || (recent != null && (recent / 1000.0) < 30.0)
        if (weak == _relayWeak.value) return
        _relayWeak.value = weak
        log("call: my relay link is ${if (weak) "very weak" else "steady again"}")
    }

    // One monotonic counter for my captions.
    fun nextCaptionSeq(): Int { captionSeq += 1; return captionSeq }

    // Mine is on screen at once under a local id, which is returned so the
    // stored copy can later be matched to it.
    fun addMyCaption(text: String, durMs: Int? = null): String {
        val id = UUID.randomUUID().toString().uppercase()
        appendLine(ChatLine(
            id = id, kind = "caption", from = _myPeer.value,
            name = "You", principal = model?.identity?.value?.email ?: "",
            text = text, ts = System.currentTimeMillis() / 1000.0,
            durMs = durMs))
        return id
    }

    // Stamps the server's sequence number onto my locally shown caption.
    fun confirmMyCaption(localID: String, stored: Map<String, Any?>) {
        // A reply without rseq leaves the local line untouched.
        val rseq = stored.int_("rseq") ?: return
        val arr = _lines.value.toMutableList()
        val i = arr.indexOfFirst { it.id == localID }
        // If the local line is gone, nothing is stamped.
        if (i >= 0) { arr[i] = arr[i].copy(rseq = rseq); setLines(arr) }
    }

    // The late-history room option (POST /v1/room/options). The server value
    // comes back in `options` and wins; without it the requested value is kept.
    suspend fun setLateHistory(on: Boolean) {
        val body = mutableMapOf<String, Any?>("late_history" to on)
        // When chat encryption is ready, catch-up for the current stay rides
        // the same call the option does.
        val e2ee = ChatE2EEService.shared
        val stay = _room.value; val list = e2ee.currentStay
        if (e2ee.ready && list.isNotEmpty())
            // The same catch-up value goes into the body and is handed to receiveCatchUp before
            // the post is sent.
            body["catchup"] = e2ee.catchUpOption(stay, list, on).also { e2ee.receiveCatchUp(it) }
        val reply = post("/v1/room/options", body)
        _lateHistory.value = (reply.dict("options")?.bool("late_history")) ?: on
    }

    // A reaction by its principal, so neither the peer id nor the name
    // changes who counts who; sealed only once everyone holds the key.
    @Throws(MeetError.Message::class)
    suspend fun react(lineID: String, emoji: String) {
        // Unless the room is encrypted and everyone in chat holds the key,
        // reactions go over plain /v1/react.
        val e2ee = ChatE2EEService.shared
        if (!e2ee.roomEncrypted || !CallE2EE.shared.everyoneInChat) {
            post("/v1/react", mapOf("scope" to "room", "id" to lineID, "emoji" to emoji))
            return
        }
        val email = model?.identity?.value?.email ?: ""
        val line = _lines.value.firstOrNull { it.id == lineID }
        val cur = line?.reactions?.get(emoji).orEmpty()
        // Toggle by principal: if my email already reacted with this emoji the event turns it off,
        // otherwise on. With no identity the email is empty.
        val on = !cur.contains(email)
        val body = CJSON.obj("emoji" to CJSON.str(emoji), "on" to CJSON.bool(on),
                         "n" to CJSON.int(System.currentTimeMillis()))
        val sealed = e2ee.sealRoom(ChatKind.react, body, lineID)
        post("/v1/chat/event", mapOf("scope" to "room", "id" to lineID,
                                     "event" to sealed.mid, "enc" to sealed.enc))
        // Also applied locally so rendering doesn't wait on the server's echo.
        applyLineEvent(mapOf("id" to lineID, "event" to mapOf(
            "id" to sealed.mid, "from" to _myPeer.value, "principal" to email,
            "ts" to System.currentTimeMillis() / 1000.0, "enc" to sealed.enc)))
    }

    // A lost network leaves the call alone; on any other change while joined,
    // polling restarts if it was running.
    fun networkChanged(change: NetworkWatch.Change) {
        if (change == NetworkWatch.Change.lost || !_joined.value) return
        // A null pollTask means polling was never started, and a network change does not start it.
        val polling = pollTask != null
        if (polling) {
            log("call: network ${change.rawValue}; polling again")
            // Resumes from pollAfter, the highest seq seen, so the restart keeps the current cursor.
            startPolling(pollAfter)
        }
    }

    private fun startPolling(start: Int) {
        pollTask?.cancel()
        pollAfter = start

        var mine: Job? = null
        // Long-polls relay events; after a failure either drops the call (seat gone) or backs off and retries.
        mine = scope.launch {
            var backoff: Double = 1.0
            while (this.isActive) {
                val c = client ?: return@launch
                try {
                    val r = c.get("/v1/events", mapOf("peer" to _myPeer.value, "after" to pollAfter.toString()), 40L)
                    // A superseded loop exits here, so it never moves pollAfter or the link state
                    // after a newer startPolling has begun.
                    if (!this.isActive || pollTask !== mine) return@launch
                    // Read the previous link state before marking the link connected: events after a reconnect are handled as a burst.
                    val wasRecovering = _link.value == "reconnecting"
                    if (_link.value != "connected") _link.value = "connected"
                    backoff = 1.0
                    val events = r.dicts("events") ?: emptyList()
                    for (e in events) {
                        // An event without seq leaves pollAfter as it is, and max keeps it from
                        // moving back: at 7, seq 5 stays 7.
                        pollAfter = max(pollAfter, e.int_("seq") ?: pollAfter)
                        // When handle returns false, the loop stops and the rest of the batch is
                        // skipped.
                        if (!handle(e, wasRecovering)) return@launch
                    }
                } catch (ce: CancellationException) {
                    return@launch // cancelled: stop without reconnecting
                } catch (ex: Exception) {
                    if (!this.isActive) return@launch // torn down mid-await → no reconnect/rejoin
                    if (CallRejoin.seatGone(ex, host != null, c.relay, model?.currentRelay)) {
                        dropped(ex.localizedDescription)
                        return@launch
                    }
                    _link.value = "reconnecting"
                    // The wait goes 1s, 2s, 4s, then 8s on each further failure, and resets to 1s
                    // after a successful poll.
                    delay((1000.0 * backoff).toLong())
                    backoff = min(backoff * 2.0, 8.0)
                }
            }
        }
        pollTask = mine
    }

    // Returns false when the event ends this call's session.
    private suspend fun handle(e: Map<String, Any?>, burst: Boolean = false): Boolean {
        // The stage sees each event first; false stops it here.
        if (!CallStage.shared.event(this, e)) return false
        // Every event the stage lets through also reaches CallE2EE, whatever its type, before the
        // type dispatch below.
        CallE2EE.shared.event(e)
        when (str(e, "type")) {
            "phone_switch" -> {
                // A switch for another room or phone state is ignored and the session keeps
                // running.
                if (!PhoneSwitch.applies(e, _room.value, CallStage.shared.phone.value)) return true
                log("call: a phone caller joined ${_room.value}; rejoining as a phone stay")
                // Drops the session at once; returning false ends this call's event handling so
                // the rejoin can start.
                dropped("phone_switch", atOnce = true)
                return false
            }
            "join" -> {
                val p = str(e, "peer") ?: return true
                // Peers are built here only without SFU media, never for this side, and never
                // twice for a repeated join.
                if (!sfuMedia && p != _myPeer.value && peer(p) == null) {
                    makePeer(p, str(e, "name") ?: "", str(e, "principal") ?: "", false)
                }
            }
            "signal" -> {
                val f = str(e, "from"); val d = dict(e, "data")
                if (f != null && d != null) signal(f, d)
            }
            "leave" -> {
                val p = str(e, "peer")
                if (p != null) removePeer(p)
            }
            "weak" -> {
                val p = str(e, "peer")
                if (p != null && p != _myPeer.value) {
                    val weak = bool(e, "weak") ?: false
                    val peer = peer(p)
                    if (peer != null) {
                        // An unchanged flag returns early, so repeated reports post no new system
                        // line. An unknown peer still gets a line each time.
                        if (peer.weak.value == weak) return true
                        peer.weak.value = weak
                    }
                    // Prefers the local peer's name, then the event's name; empty strings are
                    // skipped, with "Someone" as the last fallback.
                    val who = listOfNotNull(peer?.name, str(e, "name")).firstOrNull { it.isNotEmpty() } ?: "Someone"
                    appendLine(systemLine(if (weak) "$who's link is very weak: their words may arrive late, in bursts." else "$who's link recovered."))
                }
            }
            "moved" -> {
                val name = str(e, "to_label") ?: ""
                leave()
                _notice.value = movedNotice(name)
                return false
            }
            "recording" -> {
                val p = str(e, "peer")
                if (p != null) {
                    if (bool(e, "on") == true) {
                        _recording.value = _recording.value + p
                        // Paused is tracked only for peers that are recording; each "on" event
                        // sets or clears it.
                        _recordingPaused.value = if (bool(e, "paused") == true) _recordingPaused.value + p else _recordingPaused.value - p
                    } else {
                        _recording.value = _recording.value - p
                        // Stopping also clears the paused mark and drops the pending request with
                        // the same id.
                        _recordingPaused.value = _recordingPaused.value - p
                        val req = str(e, "request")
                        if (req != null) _recordingRequests.value = _recordingRequests.value.filter { str(it, "request") != req }
                    }
                }
            }
            "recording_request" -> {
                val req = str(e, "request")
                // Requests are kept once per request id, and this side's own requests are never
                // queued.
                if (req != null && str(e, "peer") != _myPeer.value && _recordingRequests.value.none { str(it, "request") == req }) {
                    _recordingRequests.value = _recordingRequests.value + listOf(e)
                }
            }
            "recording_admitted" -> admitRecordingParticipant(dicts(e, "members") ?: emptyList())
            // The host changed a room option: announce it and store any catch-up it carries.
            "room_options" -> {
                val enabled = bool(e, "late_history") ?: false
                val by = if (str(e, "peer") == _myPeer.value) "You" else str(e, "by")?.takeIf { it.isNotEmpty() } ?: "Someone"
                appendLine(systemLine(if (enabled) "$by let late joiners catch up on this call." else "$by turned off catch-up for late joiners."))
                _lateHistory.value = enabled
                dict(e, "catchup")?.let { ChatE2EEService.shared.receiveCatchUp(it) }
            }
            "removed" -> {
                // This side was removed: leave and say by whom.
                val name = str(e, "name")?.takeIf { it.isNotEmpty() }
                log("call: removed from ${_room.value} by ${name ?: "the host"}")
                leave()
                _notice.value = if (name != null) "$name removed you from the call." else "The host removed you from the call."
                return false
            }
            "react" -> {
                val msgId = str(e, "id")
                val emoji = str(e, "emoji")
                val principal = str(e, "principal")
                // A reaction to a line not held here is dropped (idx stays -1).
                val idx = if (msgId != null) _lines.value.indexOfFirst { it.id == msgId } else -1
                if (emoji != null && principal != null && idx >= 0) {
                    val all = _lines.value.toMutableList()
                    val list = (all[idx].reactions[emoji] ?: emptyList()).toMutableList()
                    // "on" adds a principal at most once; "off" removes every copy.
                    if (bool(e, "on") == true) { if (!list.contains(principal)) list.add(principal) }
                    else list.removeAll { it == principal }
                    val map = all[idx].reactions.toMutableMap()
                    // An emoji whose list empties is removed, so the map never holds empty lists.
                    if (list.isEmpty()) map.remove(emoji) else map[emoji] = list
                    all[idx] = all[idx].copy(reactions = map)
                    setLines(all)
                }
            }
            "chat_event" -> if (str(e, "scope") == "room") applyLineEvent(e)
            "chat", "caption" -> {
                // Events replayed in a burst are marked with the burst source.
                val l = line(e); val condensed = if (burst) l.copy(source = ChatLine.Source.burst) else l
                // Note every seq, captions included, before the known() short-circuit.
                noteRseq(condensed.rseq)
                if (!known(condensed)) {
                    appendLine(condensed)
                    if (condensed.kind == "caption") onCaption?.invoke(condensed)
                }
            }
            "ended" -> {
                val r = str(e, "room")
                // A phone call that ended (the phone hung up): leave and tell the user.
                if (str(e, "why") == "phone_hangup" && (r == null || r == _room.value)) {
                    log("call: phone call ended in ${_room.value}")
                    leave()
                    _notice.value = "The phone call ended."
                    return false
                }
            }
        }
        // Unhandled types keep the session going.
        return true
    }

    private fun dropped(why: String, atOnce: Boolean = false) {
        // A rejoin is already in flight; it owns the next transition.
        if (rejoinTask != null) {
            return
        }
        // Taken before the teardown, so the log shows the time from the drop to the rejoin
        // starting.
        val droppedAt: Long = now()

        pollTask?.cancel()
        pollTask = null

        // Captured before peers and media are torn down, so the task sees the call as it was at
        // the drop.
        val roomName: String = _room.value
        val capturedHost: Map<String, Any?>? = host
        val captionOn: Boolean = _lateHistory.value
        val sfuMedia: Boolean = this.sfuMedia

        for (p in _peers.value) {
            closePeer(p)
        }
        _peers.value = emptyList()
        CallStage.shared.sfu.stop()
        CallE2EE.shared.end()
        stopShare()
        _link.value = "reconnecting"

        // Started lazily so the completion handler is attached before the task runs.
        val task: Job = scope.launch(start = CoroutineStart.LAZY) {
            log(
                "call: dropped from " + roomName + " (" + why + "), rejoining" + (if (atOnce) " at once" else "") +
                    " after " + (now() - droppedAt) + " ms, sfu media " + sfuMedia + ", late history " + captionOn +
                    (if (capturedHost != null) ", hosted" else ""),
            )
            droppedTask(atOnce, roomName, why, sfuMedia, droppedAt, capturedHost, captionOn)
        }
        rejoinTask = task
        task.invokeOnCompletion {
            // Clears the slot only if this task still holds it.
            if (rejoinTask == task) {
                rejoinTask = null
            }
        }
        task.start()
    }

    fun presenceAnswered() {
        val c: RelayClient = client ?: return
        // Presence names a different relay than the one the client holds: reconnect there.
        if (_joined.value && pollTask != null && rejoinTask == null) {
            val refreshed: RelaySettings? = model?.currentRelay
            if (CallRejoin.movedOff(host != null, c.relay, refreshed)) {
                dropped("presence moved to " + refreshed?.server)
            }
        }
    }

    /** Whether a line with the same id, or the same rseq, is already among [lines]. */
    private fun known(line: ChatLine, lines: List<ChatLine> = _lines.value): Boolean {
        if (lines.isEmpty()) {
            return false
        }
        return lines.any { it.id == line.id || (line.rseq != null && it.rseq == line.rseq) }
    }

    /** Records a line the followed sequence delivered, advancing the floor while it is
     *  contiguous; an out-of-order line waits above the floor and arms the gap fill. */
    private fun noteRseq(n: Int?) {
        var rseqFloor = rseqFloor

        // Without a floor the sequence isn't being followed, so nothing is tracked. An rseq at or
        // below the floor is a repeat and is ignored.
        if (n == null || rseqFloor == null) return

        if (n > rseqFloor) {
            rseqAbove.add(n)

            // Advances the floor through every waiting rseq that is now contiguous. With floor 4
            // and {6} waiting, n = 5 moves the floor to 5, then to 6, and leaves the set empty.
            while (rseqAbove.remove(rseqFloor + 1)) rseqFloor++

            this.rseqFloor = rseqFloor

            // Only one fill timer runs at a time; it fires 1.5 s after the first gap it sees.
            if (rseqAbove.isNotEmpty() && holeTask == null) {
                holeTask = scope.launch { delay(1500); fillHoles(); holeTask = null }
            }
        }
    }

    /** Fetches what the sequence skipped and splices it in at its place by rseq. */
    private suspend fun fillHoles() {
        val c: RelayClient? = client
        val rseqFloor = rseqFloor

        if (!_joined.value || c == null || rseqFloor == null || rseqAbove.isEmpty()) return

        // The peer id at request time; a rejoin under another id makes the reply stale.
        val generation: String = _myPeer.value
        try {
            val got: Map<String, Any?> = c.get("/v1/room/captions", mapOf("peer" to generation, "after" to rseqFloor.toString(), "limit" to "500"))
            // No splice into a call that ended, or was rejoined as another peer, while the
            // request was in flight.
            if (!_joined.value || _myPeer.value != generation) {
                return
            }
            // Sorted so earlier lines are placed first and later ones land after them.
            val arrived: List<ChatLine> = (got.dicts("lines") ?: emptyList()).map { row -> line(row).copy(source = ChatLine.Source.fetched) }.sortedBy { it.rseq }

            val fresh: MutableList<ChatLine> = mutableListOf()
            var spliced: MutableList<ChatLine> = _lines.value.toMutableList()

            for (line in arrived) {
                if (line.kind != "chat" && line.kind != "caption") {
                    continue
                }

                // Checked against the growing splice, so a line repeated within one reply is added
                // only once.
                if (known(line, spliced)) continue

                // Inserts before the first line whose rseq is above the new one; lines without an
                // rseq count as 0. With rseqs [3, 4, 7], rseq 5 goes in at index 2. A line with no
                // later neighbour, or no rseq, is appended.
                val i: Int = line.rseq?.let { limit -> spliced.indexOfFirst { l -> (l.rseq ?: 0) > limit } } ?: -1

                if (i >= 0) {
                    spliced.add(i, line)
                } else {
                    spliced.add(line)
                }

                fresh.add(line)
            }

            setLines(spliced)
            // The highest rseq known once the holes are filled; never below the old floor.
            val head: Int = (listOf(rseqFloor) + rseqAbove + arrived.mapNotNull(ChatLine::rseq)).maxOrNull() ?: rseqFloor
            this.rseqFloor = head
            rseqAbove = rseqAbove.filter { (it > head) }.toMutableSet()
            log("call: filled a line gap after rseq " + rseqFloor + ": " + fresh.size + " lines")

            // Hand each filled-in caption to the caption listener.
            for (line in fresh) {
                if (line.kind == "caption") {
                    onCaption?.invoke(line)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the fill ends it instead of being logged as a failed fetch.
            throw e
        } catch (e: MeetError) {
            // The relay has nothing to fill from: stop tracking the gap.
            if (e.status == 404) {
                // With the floor cleared, noteRseq ignores every line until a floor is set again.
                this.rseqFloor = null
                rseqAbove = HashSet()
            } else {
                log("call: line gap fetch failed: " + e.localizedDescription)
            }
        } catch (e: Exception) {
            log("call: line gap fetch failed: " + e.localizedDescription)
        }
    }

    fun peer(id: String): CallPeer? = _peers.value.find { it.id == id }

    private fun rtcConfig(): PeerConnection.RTCConfiguration {
        return PeerConnection.RTCConfiguration(iceServers).apply {
            // Unified plan is what lets addTransceiver add separate audio and video transceivers.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Keeps gathering candidates, so new ones can be found after the network changes.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
    }

    private fun makePeer(id: String, name: String, principal: String, offerer: Boolean): CallPeer {
        val observer = PeerObserver()
        val pc: PeerConnection = factory.createPeerConnection(rtcConfig(), observer)
            ?: throw MeetError.Message("Could not open a connection.")
        val callPeer: CallPeer = CallPeer(id, name, principal, offerer, pc)
        observer.peer = callPeer

        // A negotiated channel with a fixed id: both sides open it without signalling it.
        val init = DataChannel.Init()
        init.negotiated = true
        // Both sides must use the same id and label for the channel to pair without signalling.
        init.id = 7
        init.ordered = true
        val dc: DataChannel? = pc.createDataChannel("lucid-files", init)

        dc?.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() {}
            override fun onMessage(buffer: DataChannel.Buffer) {
                // The bytes are copied on the callback thread, before the hop to the main-thread
                // scope.
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                val binary: Boolean = buffer.binary
                scope.launch {
                    log("call: " + bytes.size + (if (binary) " binary" else " text") + " bytes on the file channel from " + callPeer.id)
                    received(bytes, binary, callPeer)
                }
            }
        })
        callPeer.dc = dc

        // The offerer creates the transceivers: one audio, two video.
        if (offerer) {
            val sendRecv = RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, sendRecv)
            pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, sendRecv)
            pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, sendRecv)
            // Runs after the transceivers exist, since they are what the senders go on.
            applySenders(callPeer)
        }
        // Published only once the channel and transceivers are set up.
        _peers.value = _peers.value + callPeer
        return callPeer
    }

    // Closes and frees the peer's channel and connection. A disposed channel throws on use; a
    // peer still held elsewhere, as by a file transfer, then sees no channel.
    private fun closePeer(p: CallPeer) {
        p.dc?.close()
        p.dc?.dispose()
        p.dc = null
        p.pc.close()
        p.pc.dispose()
    }

    private fun removePeer(id: String) {
        peer(id)?.let { p ->
            closePeer(p)
            _peers.value = _peers.value.filterNot { it.id == id }

            // A removed peer must not stay pinned or marked as the speaker.
            if (pinned.value == id) pinned.value = null
            if (_speaker.value == id) _speaker.value = null
        }
    }

    private suspend fun offer(p: CallPeer, iceRestart: Boolean = false) {
                val constraints = MediaConstraints()
                // IceRestart asks the offer for fresh ICE credentials on the existing connection.
                if (iceRestart) constraints.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
            // A removed peer's connection is disposed and must not be touched again, also after
            // a suspension below.
            if (peer(p.id) !== p) return
            try {
                val make = p.pc.makeOffer(constraints)
                if (peer(p.id) !== p) return
                val offer = tunedOpus(make)
                p.pc.applyLocal(offer)
                // The signature covers exactly the SDP text that was applied locally, which is the
                // tunedOpus output.
                sendSignal(p.id, signed(mapOf("kind" to "offer", "sdp" to mapOf("type" to "offer", "sdp" to offer.description)), p.id, offer.description))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the general catch below does not swallow
                // coroutine cancellation.
                throw e
            } catch (e: Exception) {
                log("call: offer to ${p.name} failed: ${e.getLocalizedDescription()}")
            }
    }
    private suspend fun signal(from: String, data: Map<String, Any?>) {
                val kind = data.str("kind") ?: return
                when (kind) {
                    "offer" -> {
                        val sdp = sdpText(data) ?: return
                        // The fingerprint signature is checked before any peer is looked up or
                        // created, so an unverified offer never leaves a peer behind.
                        if (!CallE2EE.shared.checkFp(from, sdp, data.str("fp_sig"))) {
                            refuseUnverified(from); return
                        }
                        val p = peer(from) ?: makePeer(from, "", "", offerer = false)
                        try {
                            p.pc.applyRemote(tunedOpus(SessionDescription(SessionDescription.Type.OFFER, sdp)))
                            if (peer(from) !== p) return
                            // remoteSet is set only after applyRemote succeeds. If it throws, ICE
                            // candidates keep queueing instead of being added to a connection with
                            // no remote description.
                            p.remoteSet = true
                            // Every transceiver is set to SEND_RECV before the answer is built, so
                            // the answer offers both directions. applySenders then applies the
                            // local media on top.
                            transceivers(p).forEach { it.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV }
                            applySenders(p)
                            flushCandidates(p)
                            val answer = tunedOpus(p.pc.makeAnswer(MediaConstraints()))
                            if (peer(from) !== p) return
                            p.pc.applyLocal(answer)
                            sendSignal(from, signed(mapOf("kind" to "answer", "sdp" to mapOf("type" to "answer", "sdp" to answer.description)), from, answer.description))
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            log("call: answering failed: ${e.getLocalizedDescription()}")
                        }
                    }
                    "answer" -> {
                        val p = peer(from) ?: return
                        val sdp = sdpText(data) ?: return
                        if (!CallE2EE.shared.checkFp(from, sdp, data.str("fp_sig"))) {
                            refuseUnverified(from); return
                        }
                        try {
                            p.pc.applyRemote(tunedOpus(SessionDescription(SessionDescription.Type.ANSWER, sdp)))
                            if (peer(from) !== p) return
                            p.remoteSet = true
                            flushCandidates(p)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            log("call: answer from ${p.name} failed: ${e.getLocalizedDescription()}")
                        }
                    }
                    "ice" -> {
                        val cand = data.dict("candidate") ?: return
                        val sdp = cand.str("candidate") ?: return
                        // A missing sdpMid becomes "" and a missing sdpMLineIndex becomes 0.
                        val ice = IceCandidate(cand.str("sdpMid") ?: "", cand.int_("sdpMLineIndex") ?: 0, sdp)
                        val p = peer(from) ?: return
                        // Candidates that arrive before the remote description is applied are held
                        // here until flushCandidates runs.
                        if (p.remoteSet) p.pc.addIceCandidate(ice) else p.pendingCandidates.add(ice)
                    }
                    "state" -> {
                        val p = peer(from) ?: return
                        p.sharing.value = data.bool("sharing") ?: false
                        p.camera.value = data.bool("camera") ?: false
                        p.muted.value = data.bool("muted") ?: false
                        val phase = data.str("level")
                        // A missing or unrecognised level falls back to full.
                        p.level.value = LinkLevel.from(phase ?: "full") ?: LinkLevel.full
                        val qualityDict = data.dict("quality")
                        val video = qualityDict?.int_("video")
                        val audio = qualityDict?.int_("audio")
                        // Quality steps are kept only when both video and audio are present.
                        // Otherwise they are cleared.
                        p.theirSteps = if (video != null && audio != null) video to audio else null
                        // A missing "want" map or flag means the peer still wants that media.
                        val w = data.dict("want")
                        val wantAudio = if (w == null) true else w.bool("audio") != false
                        val wantVideo = if (w == null) true else w.bool("video") != false
                        // Senders are reapplied only when a want flag actually changes.
                        if (wantAudio != p.wantAudio.value || wantVideo != p.wantVideo.value) {
                            p.wantAudio.value = wantAudio
                            p.wantVideo.value = wantVideo
                            applySenders(p)
                        }
                    }
                }
    }

    private fun sdpText(data: Map<String, Any?>): String? {
        val inner = data.dict("sdp")
        // The nested "sdp" object's "sdp" string is preferred; a top-level "sdp" string is the
        // fallback.
        return inner?.str("sdp") ?: data.str("sdp")
    }

    private fun signed(data: Map<String, Any>, to: String, sdp: String): Map<String, Any> {
        // With no signature, the data goes out unchanged and unsigned.
        val sig = CallE2EE.shared.fpSig(to, sdp) ?: return data
        return data + ("fp_sig" to sig)
    }

    /** Ends the connection to a peer whose fp_sig did not verify, and says so in the chat. */
    private fun refuseUnverified(id: String) {
        val name = CallStage.shared.name(id)
        log("call: fp_sig from $id did not verify, connection ended")
        // The "Someone" fallback is lowercased to sit mid-sentence.
        val text = "Could not verify ${if (name == "Someone") "someone" else name}'s connection."
        appendLine(systemLine(text))
        CallStage.shared.say(text)
        removePeer(id)
    }

    private fun flushCandidates(p: CallPeer) {
        for (cand in p.pendingCandidates) p.pc.addIceCandidate(cand)
        p.pendingCandidates = mutableListOf()
    }

    // MARK: signalling

    suspend fun sendSignal(to: String, data: Map<String, Any>) {
        try {
            post("/v1/signal", mapOf("to" to to, "data" to data))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) { }
    }

    private suspend fun sendState(p: CallPeer) = sendSignal(p.id, linkedMapOf(
        "kind" to "state", "sharing" to _sharing.value, "camera" to _cameraOn.value,
        "muted" to _muted.value, "level" to _level.value.rawValue, "reason" to _levelReason.value,
        "stats" to p.stateStats,
        "quality" to mapOf("video" to p.steps.video, "audio" to p.steps.audio),
        "codecs" to p.codecs,
        "want" to mapOf("audio" to (_level.value != LinkLevel.text), "video" to (_level.value == LinkLevel.full)),
    ))

    /** Files only flow when both ends are at full level, the peer has no quality
     *  downgrades, its link reads good and the relay isn't weak. */
    fun filesMayFlow(to: CallPeer): Boolean =
        _level.value == LinkLevel.full &&
            to.level.value == LinkLevel.full &&
            to.steps.video == 0 && to.steps.audio == 0 &&
            to.quality.value == "good" && !_relayWeak.value

    private fun sends(p: CallPeer): Pair<Boolean, Boolean> {
        val video = _level.value == LinkLevel.full && p.wantVideo.value && (_cameraOn.value || _sharing.value)
        // Audio also needs a mic track; at text level nothing is sent.
        val audio = _level.value != LinkLevel.text && p.wantAudio.value && micTrack != null
        return video to audio
    }

    /** Re-broadcast our state to every connected peer now. */
    fun broadcastState() {
        // Peers that are not connected get no state now; they receive it when they reach
        // CONNECTED.
        for (p in _peers.value) if (p.connection.value == "connected")
            scope.launch { sendState(p) }
    }

    private fun applySenders(p: CallPeer) {
        val xs = transceivers(p)
        // With fewer than three transceivers, nothing is wired or tuned.
        if (xs.size < 3) return
        val (video, audio) = sends(p)
        // Transceiver order is fixed: 0 carries audio, 1 the screen share, 2 the camera. tune()
        // writes its limits in the same order.
        xs[0].sender.setTrack(if (audio) micTrack else null, false)
        // The two video slots are wired separately and never gated on each other.
        val shareTrack = if (video && _sharing.value) screenTrack else null
        val camTrack = if (video && _cameraOn.value) _localCameraTrack.value else null
        xs[1].sender.setTrack(shareTrack, false)
        xs[2].sender.setTrack(camTrack, false)
        if (shareTrack != null || camTrack != null) {
            // The reset happens only when video starts, not on every call, so a running adaptation
            // keeps its bitrate and estimate.
            if (p.videoSince == null) {
                p.videoSince = now()
                p.outEstimate = null
                p.bwLow = 0
                p.cameraBitrate = 500_000
            }
        } else {
            // Clearing videoSince lets the next start run the reset again.
            p.videoSince = null; p.bwLow = 0
        }
        tune(p)
    }

    /**
     * Write the current step's numbers onto the audio sender and both video
     * senders. The screen one keeps its resolution, the camera one balances.
     */
    private fun tune(p: CallPeer) {
        val xs = transceivers(p)
        if (xs.size < 3) return
        val g = p.steps
        val cam = MeetQuality.camera[g.video]
        val share = MeetQuality.screen[g.video]
        setEncoding(
            xs[0].sender,
            bitrate = MeetQuality.audio[g.audio],
        )
        setEncoding(
            xs[1].sender,
            bitrate = share.first, fps = share.second,
            degradation = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION,
        )
        setEncoding(
            xs[2].sender,
            // At the top step the camera follows the adapted bitrate instead of the table's.
            bitrate = if (g.video == 0) p.cameraBitrate else cam.bps, fps = cam.fps, scale = cam.scale,
            degradation = RtpParameters.DegradationPreference.BALANCED,
        )
    }

    /**
     * Fit the camera bitrate to the outgoing estimate with 25% headroom,
     * kept between 300k and 900k, and retune only when it moves more than 25k.
     * Only applies at step 0 with a camera track running.
     */
    private fun adaptCamera(p: CallPeer) {
        val xs = transceivers(p)
        val out = p.outEstimate
        // The camera sender is transceiver 2; with no track on it, or no estimate yet, there is
        // nothing to fit.
        if (p.steps.video != 0 || xs.size < 3 || xs[2].sender.track() == null || out == null) return
        val floor = 300_000
        val ceil = 900_000
        // Example: an outgoing estimate of 400k gives 500k, 200k gives 250k and is raised to the
        // 300k floor, and 1M gives 1.25M and is capped at 900k.
        val target = minOf(ceil, maxOf(floor, (out * 1.25).toInt()))
        // Moves of 25k or less keep the current bitrate, so small swings in the estimate don't
        // rewrite the sender parameters each time.
        if (abs(target - p.cameraBitrate) <= 25_000) return
        p.cameraBitrate = target
        tune(p)
    }

    /** Write the limits onto the sender's first encoding; a null leaves that value as it is. */
    private fun setEncoding(
        sender: RtpSender,
        bitrate: Int,
        fps: Int? = null,
        scale: Double? = null,
        degradation: RtpParameters.DegradationPreference? = null,
    ) {
        val params = sender.parameters
        val encodings = params.encodings
        // A sender with no encodings is left untouched.
        val enc = encodings.firstOrNull() ?: return
        enc.maxBitrateBps = bitrate
        fps?.let { enc.maxFramerate = it }
        scale?.let { enc.scaleResolutionDownBy = it }
        degradation?.let { params.degradationPreference = it }
        sender.setParameters(params)
    }

    internal fun peerConnected(p: CallPeer, state: PeerConnection.PeerConnectionState) {
        when (state) {
            PeerConnection.PeerConnectionState.CONNECTED -> {
                p.downSince?.let {
                    log(
                        "call: link to ${p.name} back after ${(now() - it) / 1000} s",
                    )
                }
                // After a dip, drop the old RTT readings and the pair id.
                if (p.downSince != null) { p.rttSeen = emptyList(); p.ewRtt = null; p.pairId = "" }
                p.connection.value = "connected"
                p.downSince = null; p.iceRestartAt = null
                scope.launch { sendState(p) }
            }
            PeerConnection.PeerConnectionState.CONNECTING -> p.connection.value = "connecting"
            PeerConnection.PeerConnectionState.DISCONNECTED -> {
                p.connection.value = "disconnected"
                // Only the first drop is recorded, so a FAILED after a DISCONNECTED keeps the
                // earlier time and the outage is measured from there.
                if (p.downSince == null) p.downSince = now()
            }
            PeerConnection.PeerConnectionState.FAILED -> {
                p.connection.value = "failed"
                if (p.downSince == null) p.downSince = now()
            }
            PeerConnection.PeerConnectionState.CLOSED -> p.connection.value = "closed"
            else -> {}
        }
    }

    /**
     * On the offerer side, restart ICE for a peer that has been down 2 s or
     * more, and never twice inside 10 s.
     */
    private fun checkIceRestarts() {
        val t = now()
        for (p in _peers.value) {
            // Only the offerer restarts ICE, and never on a closed connection.
            if (!p.offerer || p.connection.value == "closed") continue
            val since = p.downSince ?: continue
            // Example: a peer down for 1.5 s is skipped; at 2 s it is restarted.
            if ((t - since) / 1000.0 < 2) continue
            val last = p.iceRestartAt
            // A second restart waits until 10 s after the previous one, even if the peer is still
            // down.
            if (last != null && (t - last) / 1000.0 < 10) continue
            p.iceRestartAt = t
            log("call: ice restart to ${p.name}, ${p.connection.value} for ${(t - since) / 1000} s")
            scope.launch { restartIce(p) }
        }
    }

    // ---- ICE ----------------------------------------------------------------

    private suspend fun restartIce(p: CallPeer) {
        try {
            val map = post("/v1/ice", emptyMap())
            iceServers = servers(map)
            if (peer(p.id) === p) p.pc.setConfiguration(rtcConfig())
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the scope is not swallowed by the
            // catch-all below.
            throw e
        } catch (e: Exception) {
            // Keep the current servers if the refresh fails; the restart offer goes out anyway.
        }
        // The restart offer is sent whether or not the server refresh succeeded.
        offer(p, true)
    }

    internal fun gotCandidate(p: CallPeer, c: IceCandidate) {
        scope.launch {
            sendSignal(
                p.id,
                mapOf(
                    "kind" to "ice",
                    "candidate" to mapOf(
                        "candidate" to c.sdp,
                        "sdpMid" to c.sdpMid,
                        "sdpMLineIndex" to c.sdpMLineIndex,
                    ),
                ),
            )
        }
    }

    // ---- Tracks -------------------------------------------------------------

    /** The peer's transceivers now. Each read disposes the ones read before, with their receivers'
     *  tracks, so the tracks kept (once the peer's tracks arrived) are taken again from these. */
    internal fun transceivers(p: CallPeer): List<RtpTransceiver> =
        p.pc.transceivers.also { if (p.audioTrack != null) refreshTracks(p, it) }

    // Transceivers are expected in the order audio, screen, camera.
    internal fun refreshTracks(p: CallPeer, transceivers: List<RtpTransceiver> = p.pc.transceivers) {
        // With fewer than three transceivers the peer's tracks are left unchanged.
        if (transceivers.size < 3) return
        val audio = transceivers[0].receiver.track() as? AudioTrack
        // New remote audio picks up the current shared playout gain. applyPlayoutGain only reaches
        // tracks already set.
        audio?.setVolume(LucidAudioDevice.shared.playoutGain.toDouble())
        p.audioTrack = audio
        p.screenTrack.value = transceivers[1].receiver.track() as? VideoTrack
        p.cameraTrack.value = transceivers[2].receiver.track() as? VideoTrack
    }

    fun applyPlayoutGain(gain: Float) {
        for (peer in _peers.value) {
            transceivers(peer)
            peer.audioTrack?.setVolume(gain.toDouble())
        }
    }

    override fun setMuted(on: Boolean) {
        _muted.value = on
        // The mic sends audio only when it is unmuted and no recording admission is pending.
        micTrack?.setEnabled(!on && !_recordingAdmissionPending.value)
        broadcastState()
    }

    // ---- Camera -----------------------------------------------------------

    fun startCamera(front: Boolean = true) {
        // This is a no-op if the camera is already on or a recording admission is pending.
        if (_cameraOn.value || _recordingAdmissionPending.value) return
        if (context.checkSelfPermission(android.Manifest.permission.CAMERA)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // The UI requests the permission; remember which camera was wanted.
            _cameraPermissionWanted.value = front
            return
        }
        CallStage.shared.refreshOrgBackground()
        val enumerator = Camera2Enumerator(context)
        val deviceNames = enumerator.deviceNames
        val deviceName = deviceNames.firstOrNull { name ->
            if (front) enumerator.isFrontFacing(name) else enumerator.isBackFacing(name)
        } ?: deviceNames.firstOrNull()
        if (deviceName == null) { _notice.value = "No camera on this device."; return }
        val source = factory.createVideoSource(false)
        val capturer = enumerator.createCapturer(deviceName, null) as Camera2Capturer
        val helper = SurfaceTextureHelper.create("camera", eglBase.eglBaseContext)
        capturer.initialize(helper, context, CameraFrameSink.shared.attach(source))
        // 640x360 at 24 fps, matching the capture request below.
        source.adaptOutputFormat(640, 360, 24)
        capturer.startCapture(640, 360, 24)
        cameraSource = source
        cameraCapturer = capturer
        cameraHelper = helper
        _localCameraTrack.value = factory.createVideoTrack("camera", source)
        _cameraOn.value = true
        refreshForeground()
        for (p in _peers.value) applySenders(p)
        broadcastState()
    }

    fun stopCamera() {
        if (!_cameraOn.value) return
        // Ignoring an interrupt here lets the capturer and helper still be disposed.
        try { cameraCapturer?.stopCapture() } catch (_: InterruptedException) {}
        cameraCapturer?.dispose(); cameraCapturer = null
        cameraHelper?.dispose(); cameraHelper = null
        // The preview track is detached from every sender before it is disposed, and the source is
        // disposed after the track that reads from it.
        val preview = _localCameraTrack.value
        _localCameraTrack.value = null
        _cameraOn.value = false
        refreshForeground()
        for (p in _peers.value) applySenders(p)
        preview?.dispose()
        cameraSource?.dispose(); cameraSource = null
        broadcastState()
    }

    // ---- Screen share -----------------------------------------------------

    /**
     * Build the screen video source and track. The returned source is fed by
     * the screen capturer.
     */
    fun startShare(): VideoSource {
        val source = factory.createVideoSource(true)
        // The screen source is created with the screencast flag and capped at 1920x1080, 15 fps.
        source.adaptOutputFormat(1920, 1080, 15)
        screenSource = source
        screenTrack = factory.createVideoTrack("screen", source)
        _sharing.value = true
        for (p in _peers.value) applySenders(p)
        broadcastState()
        return source
    }

    fun stopShare() {
        if (!_sharing.value) return
        val track = screenTrack
        val src = screenSource
        // The fields are cleared and senders reapplied before the track and source are disposed.
        screenTrack = null; screenSource = null
        _sharing.value = false
        for (p in _peers.value) applySenders(p)
        track?.dispose(); src?.dispose()
        broadcastState()
    }

    // ---- Levels -----------------------------------------------------------

    /**
     * Set the encode ladder level and reapply it to every peer's senders.
     */
    fun setLevel(level: LinkLevel, reason: String = "manual") {
        // Setting the same level does nothing: no log, broadcast or callback.
        if (level == _level.value) return
        val prev = _level.value
        _level.value = level
        _levelReason.value = reason
        log("call: level ${prev.rawValue} -> ${level.rawValue} reason=$reason")
        for (p in _peers.value) applySenders(p)
        broadcastState()
        onLevelChange?.invoke(level)
    }
    private fun startMonitor() {
        // Any earlier loop is cancelled so only one monitor runs at a time.
        monitorTask?.cancel()
        // One ~500 ms loop: ICE restarts, weak-relay detection and audio sampling every tick;
        // the quality step every 4th tick (~2 s); the audio log every 10th tick (~5 s).
        monitorTask = scope.launch {
            var tick = 0
            while (isActive) {
                delay(500)
                // The loop ends on its own once the call is no longer joined.
                if (!_joined.value) break
                tick += 1
                checkIceRestarts()
                refreshRelayWeak()
                sampleAudioLevels()
                if (tick % 4 == 0) qualityStep()
                if (tick % 10 == 0) logAudio()
                // Every 20th tick (offset by 5), a separate task on the engine scope.
                if (tick % 20 == 5) this@CallEngine.scope.launch { reportLink() }
            }
        }
    }

    /// Posts this phone's link level, the worst connected peer's stats and
    /// the relay round trip to the relay.
    internal suspend fun reportLink() {
        val client = this.client ?: return
        if (this.host != null || _myPeer.value.isEmpty()) return
        val connected = _peers.value.filter { it.connection.value == "connected" }
        val order = mapOf("good" to 0, "fair" to 1, "poor" to 2)
        // An unknown quality ranks as good. On ties the first connected peer wins.
        val worst: CallPeer? = connected.maxByOrNull { order[it.sampleQuality] ?: 0 }
        var reason = _levelReason.value
        if (connected.isEmpty()) reason = "alone in the call"
        else if (reason == "start" && worst != null) reason = worst.sampleReason
        val stats = worst?.linkStats?.let { s ->
            mapOf("rtt_ms" to s["rtt_ms"], "loss_pct" to s["loss_pct"], "out_kbps" to s["out_kbps"])
        }
        // relay round trip: null until measured; the last 30 samples are
        // kept in seconds
        var relayRttMs: Double? = null
        val rttSeconds = relayRoundTrip.take()
        if (rttSeconds != null) {
            relayRttMs = (rttSeconds * 10.0).roundToLong() / 10.0
            relayTrips = (relayTrips + rttSeconds / 1000.0).takeLast(30)
        }
        val body = mutableMapOf<String, Any?>(
                "peer" to _myPeer.value,
                "level" to _level.value.rawValue,
                "reason" to reason,
                "stats" to stats,
                "relay_rtt_ms" to relayRttMs,
                "peers" to connected.size,
        )
        // path and proto are only sent when known
        if (worst != null && worst.path.isNotEmpty()) body["path"] = worst.path
        if (worst != null && worst.proto.isNotEmpty()) body["proto"] = worst.proto
        refreshRelayWeak()
        body["weak"] = _relayWeak.value
        try {
            client.post(
                    "/v1/link",
                    body,
                    roundTrip = relayRoundTrip,
                    roundTripCritical = true,
            )
            return
        } catch (err: CancellationException) {
            throw err
        } catch (err: MeetError) {
            // a 4xx is a refusal, not a relay failure
            val st = err.status ?: 0
            // A 4xx is a refusal and is not counted. If the client was replaced while the post was
            // in flight, the old failure no longer applies.
            if (st in 400..499 || this.client != client) return
        } catch (err: Exception) {
            // no answer: counts as a relay failure below
        }
        // Only an unanswered post or a non-4xx error reaches this line; success returns early.
        if (this.client == client) noteRelay(true, 0.0)
    }

    // The peer's stats report, or null after five seconds or once the peer was removed.
    suspend fun stats(p: CallPeer): RTCStatsReport? {
        if (peer(p.id) !== p) return null
        return withTimeoutOrNull(5000L) { peerStats(p) }
    }

    private suspend fun statsMap(p: CallPeer): Map<String, RTCStats> {
        return stats(p)?.statsMap ?: mapOf()
    }

    private suspend fun qualityStep() {
        val nowMs = now()
        var worst = "good"
        var top = LinkLevel.full
        var ceiling = LinkLevel.full
        var worstReason = "ok"
        var ceilingReason = ""
        for (p in _peers.value) {
            val raw = statsMap(p)
            // The peer may have left while its stats were awaited.
            if (peer(p.id) !== p) continue
            // Seconds since this peer's last sample; the first sample assumes 2.0 s.
            val dt = if (p.lastStatsAt > 0) (nowMs / 1000.0 - p.lastStatsAt) else 2.0
            val (q, r) = quality(p, raw, dt)
            // An empty report, as after the five-second timeout, keeps the previous stats.
            if (raw.isNotEmpty()) p.lastStats = raw
            p.lastStatsAt = nowMs / 1000.0
            p.sampleQuality = q
            p.sampleReason = r
            showQuality(p, q)
            val (sendV, sendA) = sends(p)
            val decision = p.steps.step(
                loss = p.ewLoss ?: 0.0,
                rtt = p.rttRise,
                // the estimate only counts once video has arrived
                bw = if (p.videoSince != null) p.outEstimate else null,
                videoSeconds = p.videoSince?.let { (nowMs - it) / 1000.0 },
                connected = p.connection.value == "connected",
                sendVideo = sendV,
                sendAudio = sendA,
                now = nowMs,
            )
            if (decision != null) {
                tune(p)
                log("call: quality ${p.name}: ${p.steps.words} reason=$decision")
                scope.launch { sendState(p) }
            }
            if (!p.steps.videoAtFloor(sendV)) p.bwLow = 0
            adaptCamera(p)
            // Any poor peer overwrites, so the last poor peer's reason is shown. A fair peer only
            // counts while nothing worse was seen.
            if (q == "poor" || (q == "fair" && worst == "good")) {
                worst = q
                worstReason = r
            }
            if (p.sampleLevel.rank > top.rank) top = p.sampleLevel
            // The peer's level still counts toward top even when it sets no ceiling.
            val (levelCeiling, levelReason) = ladderTarget(p, nowMs) ?: continue
            if (levelCeiling.rank > ceiling.rank) {
                ceiling = levelCeiling
                ceilingReason = levelReason
            }
        }
        val heldFor = holdDownLeft(nowMs)
        // The hold-down is shown only when a lift is wanted. For example, 12.3 s left reads "13
        // s".
        val hold = if (heldFor > 0 && top.rank < _level.value.rank) ", hold-down ${ceil(heldFor).toInt()} s" else ""
        _autoVerdict.value = "worst link $worst ($worstReason), wants ${ceiling.words}$hold"
        // In a non-auto mode the verdict is still computed, but the level never changes here.
        if (_mode.value != LinkMode.auto) {
            upCount = 0
            return
        }
        // A higher rank is a lower level, so this steps down to the worst ceiling any peer calls
        // for.
        if (ceiling.rank > _level.value.rank) {
            upCount = 0
            noteAutoDown(nowMs)
            setLevel(ceiling, ceilingReason)
        } else if (top.rank < _level.value.rank) {
            // count calm passes; at audio, wait while any peer's audio step
            // is not at zero
            upCount = if (_level.value == LinkLevel.audio &&
                            _peers.value.any { it.steps.audio != 0 }) 0
            else upCount + 1
            // A lift needs 10 calm passes in a row and an expired hold-down. It climbs from text
            // only as far as audio.
            if (upCount >= 10 && heldFor <= 0.0) {
                upCount = 0
                val lift =
                        if (_level.value == LinkLevel.text) LinkLevel.audio
                        else LinkLevel.full
                setLevel(lift, "recovered, $worstReason")
            }
        } else {
            upCount = 0
        }
    }

    /// The level one peer's state calls for, with the reason, or null.
    private fun ladderTarget(p: CallPeer, nowMs: Long): Pair<LinkLevel, String>? {
        val down = p.downSince
        // The link must have been down for more than 6 s.
        if (down != null && (nowMs - down) / 1000.0 > 6.0)
                return LinkLevel.text to "link ${p.connection.value}"
        val (sendV, sendA) = sends(p)
        if (p.audioBad >= 3 && p.steps.audioAtFloor(sendA))
                return LinkLevel.text to p.sampleReason
        if (p.steps.videoAtFloor(sendV) &&
                (p.videoBad >= 5 || p.bwLow >= 10))
                return LinkLevel.audio to p.sampleReason
        return null
    }

    /**
     * Each step-down within 300 s of the previous one raises the count; otherwise the count
     * restarts at 1.
     */
    private fun noteAutoDown(nowMs: Long) {
        autoDowns =
                if (lastAutoDown != null && (nowMs - lastAutoDown!!) / 1000.0 < 300.0)
                        autoDowns + 1
                else 1
        lastAutoDown = nowMs
    }

    private fun holdDownLeft(nowMs: Long): Double {
        if (lastAutoDown == null || autoDowns <= 0) return 0.0
        val since = (nowMs - lastAutoDown!!) / 1000.0
        // After 300 s without a step-down, the count and the timestamp are cleared.
        if (since >= 300.0) {
            autoDowns = 0
            lastAutoDown = null
            return 0.0
        }
        // The count is clamped to the table. For example, one recent step-down 12 s ago leaves 30
        // − 12 = 18 s; two or more use 90 s. A negative result means the hold-down has expired.
        val rung = minOf(autoDowns, holdDowns.size)
        return holdDowns[rung - 1] - since
    }

    private fun showQuality(p: CallPeer, q: String) {
        if (p.connection.value != "connected") { p.pendingQuality = ""; p.pendingCount = 0; return }
        if (q == p.quality.value) { p.pendingQuality = ""; p.pendingCount = 0; return }
        if (q == p.pendingQuality) {
            p.pendingCount += 1
            // A new quality is shown only after it arrives on two samples in a row, so a single
            // odd sample never flips the display. Any other value restarts the count.
            if (p.pendingCount >= 2) { p.quality.value = q; p.pendingQuality = ""; p.pendingCount = 0 }
        } else { p.pendingQuality = q; p.pendingCount = 1 }
    }

    private fun quality(p: CallPeer, s: Map<String, RTCStats>, dt: Double): Pair<String, String> {
        val conn = p.connection.value
        if (conn in listOf("failed", "disconnected", "closed")) {
            p.sampleLevel = LinkLevel.text
            return "poor" to "link $conn"
        }
        if (conn != "connected") {
            p.sampleLevel = if (p.downSince == null) LinkLevel.full else LinkLevel.text
            return "good" to "connecting"
        }

        // Exponentially weighted step towards value, time constant 10 s
        fun ewFold(value: Double, old: Double?): Double {
            if (old == null) return value
            val tau = 10.0
            // dt is clamped to 0.5–10 s before folding. For example, dt=2 gives a≈0.18, while
            // dt≥10 gives a≈0.63.
            val a = 1 - exp(-min(max(dt, 0.5), tau) / tau)
            return old + a * (value - old)
        }
        val now = this.now()

        selectedPair(s)?.let { pair ->
            if (pair.id != p.pairId) {
                // Only a change away from an earlier pair clears the RTT history. The first pair
                // seen keeps the existing values.
                if (p.pairId.isNotEmpty()) { p.rttSeen = emptyList(); p.ewRtt = null }
                p.pairId = pair.id
            }
            num(pair, "currentRoundTripTime")?.let {
                p.ewRtt = ewFold(it, p.ewRtt)
                p.rttSeen = (p.rttSeen + it).takeLast(150)
            }
            if (p.videoSince != null) {
                num(pair, "availableOutgoingBitrate")?.let { if (it > 0) p.outEstimate = ewFold(it, p.outEstimate) }
            }
            val (path, proto) = icePath(pair, s)
            p.path = path; p.proto = proto
        }

        run {
            val found = mutableMapOf<String, String>()
            s.values.forEach { o ->
                if (o.type != "outbound-rtp") return@forEach
                val kind = strOf(o, "kind") ?: return@forEach
                if (kind != "audio" && kind != "video") return@forEach
                val cid = strOf(o, "codecId") ?: return@forEach
                val mime = strOf(s[cid], "mimeType") ?: return@forEach
                // Audio takes the last codec found. For video, a stream reporting frameWidth
                // replaces an earlier one; otherwise only the first video stream counts.
                if (kind == "audio" || o.members["frameWidth"] != null || found["video"] == null) {
                    found[kind] = mime.split("/").lastOrNull() ?: mime
                }
            }
            if (found != p.codecs) { p.codecs = found; scope.launch { sendState(p) } }
        }

        var recv = 0.0; var lost = 0.0; var maxJit: Double? = null
        s.values.forEach { o ->
            if (o.type != "inbound-rtp" || strOf(o, "kind") != "audio") return@forEach
            num(o, "jitter")?.let { maxJit = max(maxJit ?: 0.0, it) }
            val prev = p.lastStats[o.id]
            // These are deltas against the previous stats for the same id, floored at zero so a
            // counter that goes down adds nothing.
            lost += max(0.0, (num(o, "packetsLost") ?: 0.0) - (num(prev, "packetsLost") ?: 0.0))
            recv += max(0.0, (num(o, "packetsReceived") ?: 0.0) - (num(prev, "packetsReceived") ?: 0.0))
        }
        if (recv > 0) p.lastAudioAt = now
        val total = recv + lost
        // At least 20 packets are needed per sample. For example, 2 lost and 38 received gives
        // d=0.05.
        if (total >= 20) {
            val d = lost / total
            p.ewLoss = ewFold(d, p.ewLoss)
            p.rawLoss = (p.rawLoss + d).takeLast(5)
        } else if (recv == 0.0 && (now - p.lastAudioAt) / 1000.0 >= 6) {
            if (p.ewLoss != null) p.ewLoss = ewFold(0.0, p.ewLoss)
            if (p.ewJitter != null) p.ewJitter = ewFold(0.0, p.ewJitter)
        }
        if (maxJit != null && recv > 0) p.ewJitter = ewFold(maxJit!!, p.ewJitter)

        val loss = p.ewLoss ?: 0.0
        val rttV = p.rttRise ?: 0.0
        val jit = p.ewJitter ?: 0.0
        val lossB = "loss ${(loss * 100).roundToInt()}%"
        val rttB = (if (p.rttBase == null) "rtt " else "rtt +") + "%.1fs".format(Locale.US, rttV)
        p.delayEachWay.value = if (p.longDelay) (p.rttBase ?: 0.0) / 2 else 0.0

        val ih = loss > 0.20 || rttV > 1.5
        val im = loss > 0.10 || rttV > 0.8
        val vs = p.videoSince
        // Low bandwidth counts only after 30 s of video and with an estimate under 120,000.
        val ibw = if (vs != null && (now - vs) / 1000.0 >= 30 && p.outEstimate != null && p.outEstimate!! < 120_000) p.outEstimate else null
        p.audioBad = if (ih) p.audioBad + 1 else 0
        p.videoBad = if (im) p.videoBad + 1 else 0
        p.bwLow = if (ibw != null) p.bwLow + 1 else 0

        // The checks run in priority order: poor, then fair from loss or RTT, then bandwidth, then
        // jitter.
        if (ih) { p.sampleLevel = LinkLevel.text
            return "poor" to (if (loss > 0.20) lossB else rttB) }
        if (im) { p.sampleLevel = LinkLevel.audio
            return "fair" to (if (loss > 0.10) lossB else rttB) }
        if (ibw != null) { p.sampleLevel = LinkLevel.audio
            return "fair" to "bw ${(ibw / 1000.0).roundToInt()}kbps" }
        p.sampleLevel = LinkLevel.full
        if (jit > 0.06) return "fair" to "jitter ${(jit * 1000).roundToInt()}ms"
        return "good" to "ok $lossB $rttB"
    }

    private suspend fun sampleAudioLevels() {
        val now = this.now()
        var winner: Pair<String, Double>? = null
        for (peer in _peers.value) {
            var level = 0.0
            for (o in statsMap(peer).values) {
                if (o.type != "inbound-rtp" || strOf(o, "kind") != "audio") continue
                level = max(level, num(o, "audioLevel") ?: 0.0)
            }
            peer.audioLevel.value = level
            if (level > 0.05) {
                val since = speakerSince.getOrPut(peer.id) { now }
                // A peer must stay above 0.05 for 0.3 s to qualify, and the loudest qualifying
                // peer wins.
                if ((now - since) / 1000.0 >= 0.3 && level > (winner?.second ?: 0.0)) {
                    winner = peer.id to level
                }
            } else {
                speakerSince.remove(peer.id)
            }
        }
        val id = winner?.first
        if (id != null) {
            _speaker.value = id; speakerQuietSince = null
        } else if (_speaker.value != null) {
            val since = speakerQuietSince ?: now.also { speakerQuietSince = it }
            // The current speaker is held for 1.5 s after nobody qualifies.
            if ((now - since) / 1000.0 >= 1.5) { _speaker.value = null; speakerQuietSince = null }
        }
    }

    data class CaptionOut(val text: String, val cseq: Int, val ageMs: Int, val durMs: Int) {
        /**
         * linkedMapOf keeps the keys in the order text, cseq, age_ms, dur_ms, and negative ages or
         * durations are sent as 0.
         */
        val body: Map<String, Any?>
            get() = linkedMapOf(
                "text" to text,
                "cseq" to cseq,
                "age_ms" to maxOf(0, ageMs),
                "dur_ms" to maxOf(0, durMs),
            )
    }

    sealed class CaptionAnswer {
        data class Refused(val why: String) : CaptionAnswer()
        data class Stored(val line: Map<String, Any?>) : CaptionAnswer()
    }

    private suspend fun logAudio() {
        val session = LucidAudioDevice.shared
        val dev = audioManager.communicationDevice
        val routeType = dev?.let { AudioPortType.of(it.type).name } ?: ""
        val parts = mutableListOf(
            "playing=${session.isPlaying}",
            "recording=${session.isRecording}",
            "captions=${session.captureWanted}",
            // `mode` is the AudioManager mode
            "mode=${audioManager.mode}",
            // `record` is whether RECORD_AUDIO is granted
            "record=${context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED}",
            "route=${routeType}",
            "in=${routeType}",
            "level=${_level.value.rawValue}",
            "muted=${_muted.value}",
        )
        for (p in _peers.value) {
            // Sum the audio bytes sent (outbound-rtp) and received (inbound-rtp) for this peer
            val st = statsMap(p)
            if (peer(p.id) !== p) continue
            var sent = 0L
            var recv: Long? = null
            for (s in st.values) {
                if (strOf(s, "kind") != "audio") continue
                if (s.type == "outbound-rtp") sent += (s.members["bytesSent"] as? Number)?.toLong() ?: 0L
                // recv stays null until an inbound audio stat is seen, but it is printed as 0
                // either way; a missing or non-numeric counter adds 0.
                if (s.type == "inbound-rtp") recv = ((recv ?: 0L) + ((s.members["bytesReceived"] as? Number)?.toLong() ?: 0L))
            }
            // Only the first transceiver's sender decides micAttached.
            val sender = transceivers(p).firstOrNull()?.sender
            val attached = sender?.track() != null
            // Sorting by key keeps the link stats in the same order in every log line.
            val links = p.linkStats.entries.sortedBy { it.key }.joinToString(" ") { "${it.key}=${it.value}" }
            // ewJitter is scaled by 1000 for jitter_ms, so 0.0234 logs as 23, and a missing value
            // logs 0.
            val jitMs = ((p.ewJitter ?: 0.0) * 1000.0).roundToInt()
            // Locale.US keeps a dot as the decimal mark, so 0.5 logs as "0.50" on any device.
            parts += "${p.name}: conn=${p.connection.value} micAttached=$attached audioSent=$sent audioRecv=${recv ?: 0L} level=${"%.2f".format(Locale.US, p.audioLevel.value)}"
            parts += "quality=${p.quality.value} sample=${p.sampleQuality} (${p.sampleReason}) jitter_ms=$jitMs $links cam_bps=${p.cameraBitrate} q=${p.steps.video}/${p.steps.audio} their_q=${p.theirSteps?.let { "${it.first}/${it.second}" } ?: "-"} path=${p.path.ifEmpty { "-" }}/${p.proto.ifEmpty { "-" }}"
        }
        log("audio ${parts.joinToString(" ")}")
    }

    fun noteCaption(from: String) {
        _speaker.value = from
        speakerQuietSince = now()
    }

    fun send(text: String, to: CallPeer): Boolean {
        val ch = to.dc ?: return false
        // Nothing is queued: without an open channel the message is dropped and false returned.
        if (ch.state() != DataChannel.State.OPEN) return false
        return ch.send(DataChannel.Buffer(ByteBuffer.wrap(text.encodeToByteArray()), false))
    }

    fun send(binary: ByteArray, to: CallPeer): Boolean {
        val ch = to.dc ?: return false
        if (ch.state() != DataChannel.State.OPEN) return false
        return ch.send(DataChannel.Buffer(ByteBuffer.wrap(binary), true))
    }

    fun bufferedAmount(to: CallPeer): Long {
        val ch = to.dc ?: return 0
        return ch.bufferedAmount()
    }

    internal fun received(bytes: ByteArray, binary: Boolean, from: CallPeer) {
        // Text arrives as UTF-8 bytes; with no handler set, the message is dropped.
        if (binary) onDataBinary?.invoke(from, bytes) else onDataText?.invoke(from, bytes.decodeToString())
    }

    companion object {
        const val audioOffLoss = 0.2
        const val audioOffRtt = 1.5
        const val audioOffSamples = 3
        const val baseSamples = 150
        const val cameraHeadroom = 1.25
        const val cameraMaxBps = 900000
        const val cameraMinBps = 300000
        /**
         * The start rate sits between the bounds: 300000 ≤ 500000 ≤ 900000 bps.
         */
        const val cameraStartBps = 500000
        const val captionBatch = 20
        const val captionBatchBytes = 32768
        const val fairJitter = 0.06
        const val holdDownReset = 300.0
        const val iceRestartAfter = 2.0
        const val iceRestartRepeat = 10.0
        const val linkDownSeconds = 6.0
        const val longDelayBase = 0.6
        const val lossFadeAfter = 6.0
        /**
         * Turns on Opus in-band FEC, turns off DTX, keeps audio mono and caps the average bitrate
         * at 40 kbps.
         */
        const val opusFmtp = "minptime=10;useinbandfec=1;usedtx=0;stereo=0;sprop-stereo=0;maxaveragebitrate=40000;maxplaybackrate=48000"
        const val relaySlow = 3.0
        const val relayWeakFor = 30.0
        const val shownSamples = 2
        const val smoothing = 10.0
        const val upSamples = 10
        const val videoBwSettle = 30.0
        const val videoOffBw = 120000.0
        const val videoOffBwSamples = 10
        const val videoOffLoss = 0.1
        const val videoOffRtt = 0.8
        const val videoOffSamples = 5

        // Whether a call is currently joined.
        // Volatile, so threads other than the writer see the latest value.
        @Volatile
        var inCall = false
            private set

        /**
         * The constructor is private, so this lazily built instance is the only CallEngine. The
         * default lazy initializer is synchronized.
         */
        val shared: CallEngine by lazy { CallEngine() }

        /**
         * A single EGL context is created once per process and shared by the encoder, the decoder
         * and every engine user. Created lazily, so nothing is allocated until video is first
         * needed.
         */
        val eglBase: EglBase by lazy { EglBase.create() }

        // hold-down seconds by the count of recent auto step-downs
        val holdDowns: List<Double> = listOf(30.0, 90.0,
        )

        // Events received per line id.
        // Raw reaction events of encrypted chat lines, keyed by line id.
        private val lineEvents = HashMap<String, List<Map<String, Any?>>>()

        fun movedNotice(label: String): String {
            // An empty label falls back to a generic device phrase.
            if (label.isEmpty()) {
                return "Moved to your other device."
            }
            return "Moved to your $label."
        }

        // A chat row generated locally rather than received from the relay.
        fun systemLine(text: String): ChatLine = ChatLine(
            id = UUID.randomUUID().toString().uppercase(),
            kind = "system",
            from = "",
            name = "",
            principal = "",
            text = text,
            ts = now()
        )

        // Seconds with a fraction, e.g. 1500 ms gives 1.5.
        private fun now() = System.currentTimeMillis() / 1000.0

        fun tunedOpus(d: SessionDescription): SessionDescription {
            return SessionDescription(d.type, tuneOpus(d.description))
        }

        /**
         * SDP munging for voice quality: on every m=audio line the Opus payloads are
         * moved to the front, and every Opus payload gets one fixed fmtp line
         * (10 ms minptime, in-band FEC, no DTX, mono, 40 kbps average bitrate).
         * Returns the SDP unchanged when it names no Opus payload.
         */
        fun tuneOpus(sdp: String): String {
            // The first token after the prefix, or null when the line does not start with it.
            fun payload(line: String, prefix: String): String? {
                if (!line.lowercase().startsWith(prefix)) {
                    return null
                }
                val rest = line.substring(prefix.length)
                // Only the first token counts, and an empty one is null. So "a=rtpmap: 111
                // opus/48000" yields null, because the space follows the colon.
                return rest.split(" ", limit = 2).firstOrNull()?.takeUnless { it.isEmpty() }
            }

            // The output is joined with the same separator, so CRLF input stays CRLF.
            val nl = if (sdp.contains("\r\n")) "\r\n" else "\n"
            val lines = sdp.split(nl)

            // Opus = every payload number whose rtpmap names it.
            val opus: MutableSet<String> = HashSet()
            for (l in lines) {
                val h = payload(l, "a=rtpmap:") ?: continue
                if (l.lowercase().contains(" opus/")) {
                    opus.add(h)
                }
            }
            if (opus.isEmpty()) {
                return sdp
            }

            // Opus payloads that already have an fmtp line of their own.
            val ownFmt: Set<String> = lines.mapNotNull { payload(it, "a=fmtp:") }.filter { it in opus }.toSet()

            val out: MutableList<String> = ArrayList(lines.size + opus.size)
            for (line in lines) {
                // The match is case-sensitive and needs exactly one space after "m=audio".
                // Example: "m=audio 9 UDP/TLS/RTP/SAVPF 0 111 8" with Opus 111 becomes "m=audio 9
                // UDP/TLS/RTP/SAVPF 111 0 8".
                if (line.startsWith("m=audio ")) {
                    // The rebuilt line uses single spaces, even if the input had runs of spaces.
                    val cells = line.split(" ").filter { it.isNotEmpty() } // collapse repeated spaces
                    // Port and protocol alone, with no payload list, leave nothing to reorder.
                    if (cells.size <= 3) {
                        out.add(line)
                        continue
                    }
                    val head = cells.subList(0, 3).joinToString(" ")
                    val tail = cells.subList(3, cells.size)
                    val kept = tail.filter { it in opus }
                    val cut = tail.filter { it !in opus }
                    out.add((listOf(head) + kept + cut).joinToString(" "))
                    continue
                }
                val fmtp = payload(line, "a=fmtp:")
                if (fmtp != null && fmtp in opus) {
                    // An existing Opus fmtp line is replaced by the normalised one.
                    out.add("a=fmtp:$fmtp minptime=10;useinbandfec=1;usedtx=0;stereo=0;sprop-stereo=0;maxaveragebitrate=40000;maxplaybackrate=48000")
                    continue
                }
                out.add(line)
                payload(line, "a=rtpmap:")?.let {
                    if (it in opus && it !in ownFmt) {
                        out.add("a=fmtp:$it minptime=10;useinbandfec=1;usedtx=0;stereo=0;sprop-stereo=0;maxaveragebitrate=40000;maxplaybackrate=48000")
                    }
                }
            }
            return out.joinToString(separator = nl)
        }

        fun servers(ice: Map<String, Any?>?): List<PeerConnection.IceServer> {
            var list = emptyList<PeerConnection.IceServer>()
            for (s in (ice?.let { dicts(it, "iceServers") } ?: emptyList())) {
                // "urls" may be a list or a single string. An entry with neither is skipped.
                var urls: List<String>? = strings(s, "urls")
                if (urls == null) {
                    urls = str(s, "urls")?.let { listOf(it) }
                }
                val u = urls ?: emptyList()
                if (u.isEmpty()) {
                    continue
                }
                val builder = PeerConnection.IceServer.builder(u)
                str(s, "username")?.let { builder.setUsername(it) }
                str(s, "credential")?.let { builder.setPassword(it) }
                list = list + builder.createIceServer()
            }
            return list
        }

        // Builds a chat line from a relay message, opening encrypted captions and chat payloads.
        fun line(d: Map<String, Any?>): ChatLine {
            var reactions: Map<String, List<String>> = emptyMap()
            // This is all or nothing. One value that is not a list of strings discards every
            // reaction.
            val r = d["reactions"] as? Map<*, *>
            // Reactions are taken only when every value is a list of strings.
            if (r != null && r.values.all { it is List<*> && it.all { e -> e is String } }) {
                @Suppress("UNCHECKED_CAST")
                reactions = r.mapValues { (_, v) -> (v as List<*>).map { it as String } } as Map<String, List<String>>
            }
            val kind = str(d, "kind") ?: str(d, "type") ?: "chat"
            var text = str(d, "text") ?: ""
            val by = if (kind == "caption") str(d, "by") ?: "" else ""
            val from = str(d, "from") ?: str(d, "peer") ?: ""
            // Only captions with an lme2: or lme3: prefix are opened. Other caption text is shown
            // as received.
            if (kind == "caption" && (text.startsWith("lme2:") || text.startsWith("lme3:"))) {
                text = CallE2EE.shared.openCaption(from, by, text)
            }
            val eid = str(d, "id")
            // An encrypted line is opened only when it has an id, because the id keys both
            // verification and lineEvents.
            if (kind == "chat" && d["enc"] != null && eid != null) {
                val open = ChatE2EEService.shared.openRoom(
                    d, str(d, "principal") ?: "", eid,
                    d["rts"] == null, str(d, "reply_to") ?: "")
                text = if (open.mark == ChatE2EEMark.verified) {
                    open.payload?.get("t")?.text ?: ""
                } else {
                    // The fallback wording is used when the mark carries no words of its own.
                    open.mark.words ?: "This message could not be verified"
                }
                // Reactions attached to an encrypted line come as raw events.
                dicts(d, "events")?.let {
                    // The stored events are replaced, not merged, each time the same line arrives.
                    lineEvents[eid] = it
                    reactions = ChatE2EEService.shared.roomReactions(it, eid)
                }
            }
            // A line without an id gets a fresh random one, so two such lines never share an id.
            return ChatLine(
                id = eid ?: UUID.randomUUID().toString().uppercase(),
                kind = kind, from = from,
                name = str(d, "name") ?: "", principal = str(d, "principal") ?: "",
                text = text, ts = double_(d, "ts") ?: now(), reactions = reactions,
                rseq = int_(d, "rseq"), late = bool(d, "late") ?: false,
                durMs = int_(d, "dur_ms"), by = by
            )
        }

        private fun num(r: RTCStats?, k: String): Double? = (r?.members?.get(k) as? Number)?.toDouble()
        private fun strOf(r: RTCStats?, k: String): String? = r?.members?.get(k) as? String

        /** (route, protocol) of an ICE candidate pair: "relay" when either end is a relay
         *  candidate, else the local candidate type; the protocol is lowercased. */
        fun icePath(pair: RTCStats, s: Map<String, RTCStats>): Pair<String, String> {
            val local = strOf(pair, "localCandidateId")?.let { s[it] }
            val remote = strOf(pair, "remoteCandidateId")?.let { s[it] }
            val localType = strOf(local, "candidateType") ?: ""
            val remoteType = strOf(remote, "candidateType") ?: ""
            val route = if (localType == "relay" || remoteType == "relay") "relay" else localType
            // For a local relay candidate this is the relay's own transport, falling back to the
            // candidate protocol. Example: local relay with relayProtocol "TLS" gives ("relay",
            // "tls").
            val proto = (if (localType == "relay") strOf(local, "relayProtocol") else null)
                ?: strOf(local, "protocol") ?: ""
            return route to proto.lowercase()
        }

        /** The transport's selected candidate pair, else the first nominated
         *  candidate pair that has succeeded. */
        fun selectedPair(s: Map<String, RTCStats>): RTCStats? {
            for (r in s.values) {
                if (r.type == "transport") {
                    val v = strOf(r, "selectedCandidatePairId")
                    if (v != null) {
                        // A selected id that names no entry in the report is skipped, and the
                        // search goes on.
                        val pair = s[v]
                        if (pair != null) return pair
                    }
                }
            }
            return s.values.firstOrNull {
                // nominated must be the Boolean true. A missing or non-Boolean value fails the
                // test.
                it.type == "candidate-pair" && it.members["nominated"] == true && strOf(it, "state") == "succeeded"
            }
        }
    }

    // Forwards peer connection events onto the main thread.
    inner class PeerObserver : PeerConnection.Observer {
        var peer: CallPeer? = null

        override fun onIceCandidate(candidate: IceCandidate) {
            // The peer is read when the coroutine runs on the main thread, not when the callback
            // fires. If it has been cleared by then, the event is dropped.
            scope.launch(Dispatchers.Main) {
                peer?.let { gotCandidate(it, candidate) }
            }
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            scope.launch(Dispatchers.Main) {
                peer?.let { peerConnected(it, newState) }
            }
        }

        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
            scope.launch(Dispatchers.Main) {
                peer?.takeIf { this@CallEngine.peer(it.id) === it }?.let { refreshTracks(it) }
            }
        }

        override fun onTrack(transceiver: RtpTransceiver?) {
            scope.launch(Dispatchers.Main) {
                peer?.takeIf { this@CallEngine.peer(it.id) === it }?.let { refreshTracks(it) }
            }
        }

        override fun onAddStream(stream: MediaStream?) {}

        override fun onDataChannel(dc: DataChannel?) {}

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}

        override fun onIceConnectionReceivingChange(receiving: Boolean) {}

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}

        override fun onRemoveStream(stream: MediaStream?) {}

        override fun onRenegotiationNeeded() {}

        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
    }
}
