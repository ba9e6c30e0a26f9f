package com.selbelor.meet.call

import com.selbelor.meet.core.dict
import com.selbelor.meet.core.str
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.VideoTrack

class CallEngine : CallEngineControl {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _peers = MutableStateFlow<List<CallPeer>>(emptyList())

    private val _level = MutableStateFlow(LinkLevel.text)
    private val _levelReason = MutableStateFlow("Locked to text while this call has no keys.")
    private val _muted = MutableStateFlow(false)
    private val _cameraOn = MutableStateFlow(false)
    private val _sharing = MutableStateFlow(false)

    /** The local webcam track. */
    private val _localCameraTrack = MutableStateFlow<VideoTrack?>(null)
    private val _relayWeak = MutableStateFlow(false)

    private var micTrack: AudioTrack? = null
    private var screenTrack: VideoTrack? = null

    private fun sdpText(data: Map<String, Any>): String? {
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
        val xs = p.pc.transceivers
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
        val xs = p.pc.transceivers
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
        val xs = p.pc.transceivers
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

}
