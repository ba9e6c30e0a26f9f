package com.selbelor.meet.call

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.Camera2Capturer
import livekit.org.webrtc.Camera2Enumerator
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack

class CallEngine : CallEngineControl {

    private var cameraCapturer: Camera2Capturer? = null
    private var cameraHelper: SurfaceTextureHelper? = null
    private var cameraSource: VideoSource? = null
    lateinit var context: Context
    private var micTrack: AudioTrack? = null
    private var monitorTask: Job? = null
    private var screenSource: VideoSource? = null
    private var screenTrack: VideoTrack? = null
    /**
     * With a SupervisorJob, one failed child does not cancel the other tasks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var iceServers: List<PeerConnection.IceServer> = emptyList()

    // ---- Published state --------------------------------------------------

    internal val _joined = MutableStateFlow(false)
    private val _peers = MutableStateFlow<List<CallPeer>>(emptyList())
    private val _recordingAdmissionPending = MutableStateFlow(false)
    private val _level = MutableStateFlow(LinkLevel.STANDARD)
    private val _levelReason = MutableStateFlow("")
    private val _muted = MutableStateFlow(false)
    private val _cameraOn = MutableStateFlow(false)
    private val _sharing = MutableStateFlow(false)
    internal val _notice = MutableStateFlow<String?>(null)
    private val _cameraPermissionWanted = MutableStateFlow(false)

    // Local camera preview track.
    private val _localCameraTrack = MutableStateFlow<VideoTrack?>(null)

    /**
     * Called with the new level whenever the level changes.
     */
    var onLevelChange: ((LinkLevel) -> Unit)? = null

    // ---- ICE ----------------------------------------------------------------

    private suspend fun restartIce(p: CallPeer) {
        try {
            val map = post("/v1/ice", emptyMap())
            iceServers = servers(map)
            p.pc.setConfiguration(rtcConfig())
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

    // Transceivers are expected in the order audio, screen, camera.
    internal fun refreshTracks(p: CallPeer) {
        val transceivers = p.pc.transceivers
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
                if (tick % 20 == 5) this@CallEngine.scope.launch { monitorTick() }
            }
        }
    }

}
