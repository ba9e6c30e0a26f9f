package com.selbelor.meet.call

import kotlinx.coroutines.flow.MutableStateFlow
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.VideoTrack
import kotlin.math.roundToInt

/**
 * Live state for one remote participant.
 */
class CallPeer(
    val id: String,
    val name: String,
    val principal: String,
    val offerer: Boolean,
    val pc: PeerConnection,
) {
    /** The remote screen share's video track, once it arrives. */
    val screenTrack = MutableStateFlow<VideoTrack?>(null)

    /** The remote camera's video track, once it arrives. */
    val cameraTrack = MutableStateFlow<VideoTrack?>(null)
    /**
     * Only "connected" counts as live in bars and hearing. Every other state is treated alike.
     */
    val connection = MutableStateFlow("new")
    /**
     * Only "poor" and "fair" lower the bars. Any other value counts as 3.
     */
    val quality = MutableStateFlow("good")

    /** Link level of this peer (see [LinkLevel]). */
    val level = MutableStateFlow(LinkLevel.full)

    /** Whether the peer wants audio and video. */
    val wantAudio = MutableStateFlow(true)
    val wantVideo = MutableStateFlow(true)
    val sharing = MutableStateFlow(false)
    val camera = MutableStateFlow(false)
    val muted = MutableStateFlow(false)

    /** Remote audio loudness. */
    val audioLevel = MutableStateFlow(0.0)

    /** Whether the link is flagged as weak. */
    val weak = MutableStateFlow(false)

    var audioTrack: AudioTrack? = null

    var dc: DataChannel? = null
    var pendingCandidates = mutableListOf<IceCandidate>()
    var remoteSet = false

    /** Last raw stats snapshot. */
    var lastStats: Map<String, RTCStats> = emptyMap()

    /** Observed RTT samples; the smallest one is the baseline. */
    var rttSeen: List<Double> = emptyList()
    /**
     * Null until the first RTT sample is recorded. A single unusually low sample becomes the
     * baseline for good.
     */
    val rttBase: Double? get() = rttSeen.minOrNull()

    /** Current path, transport and candidate-pair id. */
    var path = ""
    var proto = ""
    var pairId = ""

    /** One-way delay estimate. */
    val delayEachWay = MutableStateFlow(0.0)
    var codecs: Map<String, String> = emptyMap()

    /** Last sampled quality, reason and level. */
    var sampleQuality = "good"
    var sampleReason = ""
    var sampleLevel = LinkLevel.full

    /** A quality change waiting to be confirmed. */
    var pendingQuality = ""

    /** Current camera bitrate in bps. */
    var cameraBitrate = 500_000

    /** Quality step state (see [MeetQuality]). */
    var steps = MeetQuality()

    /** Time of the last audio activity, in ms. */
    var lastAudioAt = System.currentTimeMillis()

    /** Raw loss samples. */
    var rawLoss: List<Double> = emptyList()

    /** Smoothed link measurements. */
    var ewRtt: Double? = null
    var ewLoss: Double? = null
    var ewJitter: Double? = null
    var lastStatsAt = 0.0
    var outEstimate: Double? = null
    var theirSteps: Pair<Int, Int>? = null
    var bwLow = 0
    var audioBad = 0
    var videoBad = 0

    /** Counter for the pending quality change. */
    var pendingCount = 0
    var downSince: Long? = null
    var videoSince: Long? = null
    var iceRestartAt: Long? = null

    /** Rise of the smoothed RTT over its baseline, or the RTT itself without a baseline. */
    val rttRise: Double? get() = ewRtt?.let { rtt -> rttBase?.let { base -> maxOf(0.0, rtt - base) } ?: rtt }

    /** True when the baseline RTT is at least 0.6 s. */
    val longDelay: Boolean get() = (rttBase ?: 0.0) >= 0.6

    /** Whether audio flows to this peer: neither side is text-only, it wants audio and it is connected. */
    fun hearing(myLevel: LinkLevel) = myLevel != LinkLevel.text
        && level.value != LinkLevel.text && wantAudio.value
        && connection.value == "connected"

    /** Signal bars from 0 (not connected) to 3 (good). */
    val bars: Int get() = when {
        // The connection check comes first, so a disconnected peer shows 0 bars whatever quality
        // says.
        connection.value != "connected" -> 0
        quality.value == "poor" -> 1
        quality.value == "fair" -> 2
        else -> 3
    }

    /** Smoothed link numbers, rounded. */
    val linkStats: Map<String, Int> get() = LinkedHashMap<String, Int>().apply {
        // Each key appears only when its value is non-null, so the map may be empty. An ewRtt of
        // 0.1234 becomes 123 ms, an ewLoss of 0.034 becomes 3 %, and an outEstimate of 1,234,567
        // becomes 1235. A NaN value makes roundToInt throw.
        ewRtt?.let { put("rtt_ms", (it * 1000).roundToInt()) }
        rttBase?.let { put("base_ms", (it * 1000).roundToInt()) }
        ewLoss?.let { put("loss_pct", (it * 100).roundToInt()) }
        outEstimate?.let { put("out_kbps", (it / 1000).roundToInt()) }
    }

    /** Link numbers plus path and protocol when known. */
    val stateStats: Map<String, Any> get() = LinkedHashMap<String, Any>(linkStats).apply {
        // An empty path or proto means unknown and is left out of the map.
        if (path.isNotEmpty()) put("path", path)
        if (proto.isNotEmpty()) put("proto", proto)
    }
}
