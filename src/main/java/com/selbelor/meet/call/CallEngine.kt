package com.selbelor.meet.call

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioManager
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.RoundTripMeter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.Camera2Capturer
import livekit.org.webrtc.DefaultVideoDecoderFactory
import livekit.org.webrtc.DefaultVideoEncoderFactory
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack
import kotlin.jvm.Volatile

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

    private val _joined = MutableStateFlow(false)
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
    private val _recordingRequests = MutableStateFlow<List<Map<String, Any>>>(emptyList())
    val recordingRequests: StateFlow<List<Map<String, Any>>> = _recordingRequests.asStateFlow()
    private val _recordingAdmissionPending = MutableStateFlow(false)
    val recordingAdmissionPending: StateFlow<Boolean> = _recordingAdmissionPending.asStateFlow()
    private val _recordingConsentError = MutableStateFlow("")
    val recordingConsentError: StateFlow<String> = _recordingConsentError.asStateFlow()
    private val _recordingConsentBusy = MutableStateFlow(false)
    val recordingConsentBusy: StateFlow<Boolean> = _recordingConsentBusy.asStateFlow()
    private val _link = MutableStateFlow("idle")
    val link: StateFlow<String> = _link.asStateFlow()
    private val _level = MutableStateFlow(LinkLevel.full)
    val level: StateFlow<LinkLevel> = _level.asStateFlow()
    private val _levelReason = MutableStateFlow("start")
    val levelReason: StateFlow<String> = _levelReason.asStateFlow()
    private val _mode = MutableStateFlow(LinkMode.auto)
    val mode: StateFlow<LinkMode> = _mode.asStateFlow()
    private val _autoVerdict = MutableStateFlow("")
    val autoVerdict: StateFlow<String> = _autoVerdict.asStateFlow()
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
    private val _notice = MutableStateFlow("")
    val notice: StateFlow<String> = _notice.asStateFlow()
    // Null when no camera permission request is pending.
    private val _cameraPermissionWanted = MutableStateFlow<Boolean?>(null)
    val cameraPermissionWanted: StateFlow<Boolean?> = _cameraPermissionWanted.asStateFlow()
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

    private var client: RelayClient? = null
    var host: Map<String, Any>? = null
        private set
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    private val relayRoundTrip = RoundTripMeter()
    private val _lateHistory = MutableStateFlow(false)
    val lateHistory: StateFlow<Boolean> = _lateHistory.asStateFlow()
    var joinedLate = false
        private set

    private val _externalRoute = MutableStateFlow(false)
    val externalRoute: StateFlow<Boolean> = _externalRoute.asStateFlow()

    private val _relayWeak = MutableStateFlow(false)
    val relayWeak: StateFlow<Boolean> = _relayWeak.asStateFlow()
    private var relayTrips: List<Double> = emptyList()
    private var relayStrainAt: Long? = null

    // Four times the fastest relay round trip seen, but never below relaySlow seconds.
    private val relaySlowAfter: Double
        get() = maxOf(Companion.relaySlow, 4.0 * (relayTrips.minOrNull() ?: 0.0))

    private var rseqFloor: Int? = null
    private var rseqAbove: MutableSet<Int> = HashSet()

    // MARK: media — mic/camera/screen publication and remote tracks

    private var upCount = 0
    private var autoDowns = 0
    private var lastAutoDown: Long? = null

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
    private var pollAfter = 0
    internal var rejoinTask: Job? = null

    private var routeObserver: AudioDeviceCallback? = null
    private var commListener: AudioManager.OnCommunicationDeviceChangedListener? = null
    private var telecomWatch: Job? = null

    private var holeTask: Job? = null

    private var captionSeq = 0

    private var captionSendingSince: Long? = null

    private var captionsOneByOne = false

    private val speakerSince = HashMap<String, Long>()
    private var speakerQuietSince: Long? = null

    // MARK: audio routes

    private val _audioOptions = MutableStateFlow<List<AudioOutputOption>>(AudioRoutes.options(emptyList(), true))
    val audioOptions: StateFlow<List<AudioOutputOption>> = _audioOptions.asStateFlow()
    private val _audioCurrent = MutableStateFlow("speaker")
    val audioCurrent: StateFlow<String> = _audioCurrent.asStateFlow()
    private var audioChoice: AudioChoice = AudioChoice.automatic

    /**
     * This is a no-op while model is null.
     */
    private fun log(line: String) { model?.log?.invoke(line) }

    /**
     * This is wall-clock time in milliseconds, so it can jump when the device clock changes.
     */
    private fun now(): Long = System.currentTimeMillis()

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
        @Volatile
        private var inCall = false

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

        private val holdDowns = listOf(30.0, 60.0, 120.0)

        private val lineEvents = HashMap<String, List<Map<String, Any>>>()
    }
}
