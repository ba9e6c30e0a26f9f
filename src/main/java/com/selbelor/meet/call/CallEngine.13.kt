package com.selbelor.meet.call

import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.RoundTripMeter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsReport
import kotlin.math.ceil
import kotlin.math.roundToLong

class CallEngine : CallEngineControl {
    private var client: RelayClient? = null
    private var host: Map<String, Any>? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _myPeer = MutableStateFlow<String>("")
    private val _peers = MutableStateFlow<List<CallPeer>>(emptyList())
    private val _level = MutableStateFlow<LinkLevel>(LinkLevel.full)
    private val _levelReason = MutableStateFlow<String>("start")
    private val _mode = MutableStateFlow<LinkMode>(LinkMode.auto)
    private val _autoVerdict = MutableStateFlow<String>("")
    private var upCount = 0
    private var autoDowns = 0
    private var lastAutoDown: Long? = null

    /// Measured relay round trip, fed by the link report's post.
    private val relayRoundTrip = RoundTripMeter()
    private var relayTrips: List<Double> = listOf()
    // Weak-relay flag, sent with each link report.
    private val _relayWeak = MutableStateFlow<Boolean>(false)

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

    // The peer's stats report, or null after five seconds.
    suspend fun stats(p: CallPeer): RTCStatsReport? {
        return withTimeoutOrNull(5000L) { statsBody(p) }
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
                worstLoss = p.ewLoss ?: 0.0,
                worstRttRise = p.rttRise,
                // the estimate only counts once video has arrived
                outEstimate = if (p.videoSince != null) p.outEstimate else null,
                statsAgeS = p.videoSince?.let { (nowMs - it) / 1000.0 },
                connected = p.connection.value == "connected",
                sendV = sendV,
                sendA = sendA,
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

    companion object {
        // hold-down seconds by the count of recent auto step-downs
        private val holdDowns = listOf(30.0, 90.0,
        )
    }
}
