package com.selbelor.meet.call

import java.util.Locale
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import livekit.org.webrtc.RTCStats

class CallEngine : CallEngineControl {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _peers = MutableStateFlow<List<CallPeer>>(emptyList())

    private val _speaker = MutableStateFlow<String?>(null)

    private val speakerSince = HashMap<String, Long>()

    private var speakerQuietSince: Long? = null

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
}
