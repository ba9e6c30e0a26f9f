package com.selbelor.meet.callui

import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.MeetQuality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import livekit.org.webrtc.RTCStats

// One second's worth of numbers, turned into something a person can read.
//
// WebRTC talks in cumulative counters: total bytes sent, total packets lost,
// total frames. A counter by itself means nothing; the interesting number
// is how much moved since the last reading, and what that works out to per
// second. So every sample is read next to the previous one, and out come
// displayable rates and percentages.
class NerdSampler {

    /**
     * The main-thread scope makes every write to rows happen on the main thread. SupervisorJob
     * keeps the scope usable if one sampling loop fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var task: Job? = null

    private val _rows = MutableStateFlow<List<NerdPeer>>(emptyList())
    val rows: StateFlow<List<NerdPeer>> = _rows.asStateFlow()

    // The previous sample per connection; rates need two readings and this
    // is how readings survive between passes.
    private var prev: Map<String, Map<String, RTCStats>> = emptyMap()

    fun start(engine: CallEngine) {
        // Cancelling first means a repeated start never leaves two loops sampling the same engine.
        task?.cancel()
        task = scope.launch {
            while (isActive) {
                sample(engine)
                // The one-second pause sets the interval that rates are averaged over, though the
                // exact span comes from timestamps.
                delay(1000)
            }
        }
    }

    fun stop() { task?.cancel(); task = null }

    private suspend fun sample(engine: CallEngine) {
        val peers = engine.peers.value
        val model = ArrayList<NerdPeer>()
        val now = LinkedHashMap<String, Map<String, RTCStats>>()
        for (peer in peers) {
            val nr = engine.stats(peer)
            // A peer removed meanwhile has a disposed connection.
            if (engine.peer(peer.id) !== peer) continue
            val map: Map<String, RTCStats> = nr?.statsMap ?: emptyMap()

            // Which m-line is which lane: transceivers come back in the
            // order the streams were added (audio, screen, camera) and
            // SDP ordering keeps m-lines in that order.
            val labels = listOf("audio", "screen", "camera")
            val kindByMid = LinkedHashMap<String, String>()
            engine.transceivers(peer).forEachIndexed { i, transceiver ->
                val mid = transceiver.mid
                // Mids are null until negotiation, and transceivers past the third have no label.
                // Those streams fall back to their reported kind.
                if (i < labels.size && !mid.isNullOrEmpty()) {
                    kindByMid[mid] = labels[i]
                }
            }

            // On a peer's first pass there is no previous reading, so every rate and loss figure
            // is null.
            val fromStats = model(map, prev[peer.id] ?: emptyMap(), kindByMid)

            // What the other side says it sends, only when both steps name a known level.
            val theirSteps = peer.theirSteps
            // Out-of-range steps would index past the MeetQuality tables, so anything unknown
            // shows as "-".
            val theirWords = if (theirSteps != null &&
                theirSteps.first >= 0 && theirSteps.first < MeetQuality.camera.size &&
                theirSteps.second >= 0 && theirSteps.second < MeetQuality.audio.size
            ) {
                MeetQuality().apply {
                    video = theirSteps.first
                    audio = theirSteps.second
                }.words
            } else {
                "-"
            }

            model.add(
                NerdPeer(
                    peer.id,
                    peer.name,
                    peer.connection.value,
                    peer.quality.value,
                    peer.level.value.words,
                    "you send ${peer.steps.words}; they send you $theirWords",
                    fromStats.link,
                    fromStats.streams,
                    fromStats.channels,
                )
            )
            now[peer.id] = map
        }
        // The previous reading is replaced wholesale, so peers that have left are forgotten and
        // never match again.
        prev = now
        _rows.value = model
    }

    companion object {

        fun model(
            s: Map<String, RTCStats>,
            prev: Map<String, RTCStats>,
            byMid: Map<String, String>,
        ): NerdPeer {
            val pair = CallEngine.selectedPair(s)

            // Bytes and DTLS state are read from a transport report: the last
            // one naming a selected candidate pair, else the first one. When
            // that transport has no byte counters, the pair is read instead.
            var media: RTCStats? = null
            for (t in s.values) {
                // The first transport is taken unconditionally. A later one replaces it only if it
                // names a selected candidate pair, so the last such report wins.
                if (t.type == "transport" && (media == null || t.members["selectedCandidatePairId"] != null)) {
                    media = t
                }
            }
            // When the transport report has no bytesSent, up and down rates come from the
            // candidate pair instead. If neither exists, both are null.
            val pick = if (media != null && num(media, "bytesSent") != null) media else pair

            // --- the link ---
            val local = cand(s, str(pair, "localCandidateId"))
            val remote = cand(s, str(pair, "remoteCandidateId"))
            val link = NerdLink(
                local = local?.text ?: "-",
                remote = remote?.text ?: "-",
                turn = (local?.relay == true) || (remote?.relay == true),
                rtt = num(pair, "currentRoundTripTime")?.let { it * 1000 },
                // The sender's own estimate of the available outgoing bitrate, in kbps.
                outEstimate = num(pair, "availableOutgoingBitrate")?.div(1000),
                up = pick?.let { kbps(prev, it, "bytesSent") },
                down = pick?.let { kbps(prev, it, "bytesReceived") },
                dtls = str(media, "dtlsState"),
            )

            // --- streams ---
            val streams = ArrayList<NerdStream>()
            val channels = ArrayList<NerdChannel>()
            for (stats in s.values) {
                when (stats.type) {
                    "data-channel" -> channels.add(
                        NerdChannel(
                            stats.id,
                            label = str(stats, "label") ?: "",
                            state = str(stats, "state") ?: "",
                            bytesSent = num(stats, "bytesSent"),
                            bytesReceived = num(stats, "bytesReceived"),
                            kbpsUp = kbps(prev, stats, "bytesSent"),
                            kbpsDown = kbps(prev, stats, "bytesReceived"),
                        )
                    )
                    "outbound-rtp", "inbound-rtp" -> {
                        val out = stats.type == "outbound-rtp"
                        // Outbound loss lives on the remote-inbound report
                        // beside it; inbound carries its own.
                        val remoteIn = if (out) s.values.firstOrNull {
                            // A remote-inbound report belongs to the outbound stream whose id it
                            // names in localId.
                            it.type == "remote-inbound-rtp" && str(it, "localId") == stats.id
                        } else null
                        val source = if (out)
                            str(stats, "mediaSourceId")?.let { s[it] } else null
                        val codec = str(stats, "codecId")?.let { s[it] }
                        streams.add(
                            NerdStream(
                                stats.id,
                                dir = if (out) "out" else "in",
                                stream = (str(stats, "mid")?.let { byMid[it] })
                                    ?: str(stats, "kind") ?: "?",
                                codec = str(codec, "mimeType")?.split("/")?.lastOrNull(),
                                kbps = kbps(prev, stats, if (out) "bytesSent" else "bytesReceived"),
                                lost = if (out) num(remoteIn, "packetsLost")
                                    else num(stats, "packetsLost"),
                                loss = if (out) lossPct(
                                    delta(prev, remoteIn, "packetsLost"),
                                    delta(prev, stats, "packetsSent"),
                                ) else run {
                                    val lostNow = delta(prev, stats, "packetsLost")
                                    val got = delta(prev, stats, "packetsReceived")
                                    if (lostNow != null && got != null)
                                        // The denominator is every packet accounted for in the
                                        // interval. With 5 lost and 95 received, that is 5 / 100 =
                                        // 5%. A negative lost delta adds nothing here, and lossPct
                                        // then clamps it to 0.
                                        lossPct(lostNow, lostNow.coerceAtLeast(0.0) + got)
                                    else null
                                },
                                jitter = if (out) num(remoteIn, "jitter")?.let { it * 1000 }
                                    else num(stats, "jitter")?.let { it * 1000 },
                                width = num(stats, "frameWidth"),
                                height = num(stats, "frameHeight"),
                                fps = num(stats, "framesPerSecond"),
                                dropped = if (out) null else num(stats, "framesDropped"),
                                freezes = if (out) null else num(stats, "freezeCount"),
                                freezeSec = if (out) null else num(stats, "totalFreezesDuration"),
                                nack = num(stats, "nackCount"),
                                pli = num(stats, "pliCount"),
                                limit = if (out && str(stats, "kind") == "video")
                                    str(stats, "qualityLimitationReason") else null,
                                level = if (out) num(source, "audioLevel")
                                    else num(stats, "audioLevel"),
                            )
                        )
                    }
                }
            }
            // Outbound rows sort before inbound, then audio, screen, camera. An unlabelled lane
            // gets indexOf -1, which is raised to 0, so it sorts with audio. sortWith is stable,
            // so ties keep report order.
            streams.sortWith(compareBy<NerdStream> { if (it.dir == "out") 0 else 10 }
                .thenBy { (listOf("audio", "screen", "camera").indexOf(it.stream)).coerceAtLeast(0) })

            // The id is left empty; sample copies only link, streams and channels into a row
            // carrying the real id.
            return NerdPeer("", link = link, streams = streams, channels = channels)
        }

        // Difference of a counter between this reading and the previous one.
        // Rates and percentages are built on this.
        private fun delta(before: Map<String, RTCStats>, stats: RTCStats?, key: String): Double? {
            stats ?: return null
            val then = before[stats.id] ?: return null
            // Null when either reading lacks the counter, so a new stream shows no rate rather
            // than its whole total.
            return num(stats, key)?.minus(num(then, key) ?: return null)
        }

        // A counter growing between two readings, in kilobits per second;
        // a counter going backwards counts as no traffic.
        private fun kbps(before: Map<String, RTCStats>, stats: RTCStats, key: String): Double? {
            val then = before[stats.id] ?: return null
            val grew = delta(before, stats, key) ?: return null
            // Timestamps are in microseconds. 250,000 bytes over 1,000,000 µs gives 250000 × 8 / 1
            // / 1000 = 2000 kbps.
            val seconds = (stats.timestampUs - then.timestampUs) / 1_000_000.0
            // An unchanged or earlier timestamp would divide by zero or give a negative rate, so
            // no rate is given.
            if (seconds <= 0) return null
            return (grew.coerceAtLeast(0.0) * 8) / seconds / 1000.0
        }

        // Lost as a share of the packets accounted for, kept within 0..100%.
        private fun lossPct(lost: Double?, out: Double?) =
            if (lost == null || out == null || out <= 0) null
            else (lost.coerceAtLeast(0.0) / out * 100.0).coerceAtMost(100.0)

        // A numeric member, or null when absent, not a number or not finite.
        private fun num(r: RTCStats?, key: String): Double? {
            val value = (r?.members?.get(key) as? Number)?.toDouble() ?: return null
            return if (value.isFinite()) value else null
        }

        // A member as text; whole floating values print without a fraction
        // and booleans print as 1 or 0.
        private fun str(r: RTCStats?, key: String): String? = when (val value = r?.members?.get(key)) {
            null -> null
            is String -> value
            is Double, is Float -> {
                val d = (value as Number).toDouble()
                // Below 1E15 a whole double converts to Long exactly, so 5000.0 prints as "5000",
                // which matters for ports and ids.
                if (d.isFinite() && d == Math.rint(d) && Math.abs(d) < 1E15) d.toLong().toString()
                else d.toString()
            }
            is Number -> value.toString()
            is Boolean -> if (value) "1" else "0"
            else -> null
        }

        // A candidate, described precisely enough to tell host from reflexive
        // from relay. For relay, also say which protocol reaches the TURN server.
        private data class Described(val text: String, val relay: Boolean)

        private fun cand(now: Map<String, RTCStats>, id: String?): Described? {
            val c = now[id ?: return null] ?: return null
            val type = str(c, "candidateType") ?: "?"
            val address = str(c, "address") ?: str(c, "ip") ?: "?"
            /**
             * IPv6 addresses are bracketed so the colon before the port stays unambiguous.
             */
            val shown = if (address.contains(":")) "[$address]" else address
            val port = str(c, "port") ?: "?"
            var text = "$type ${str(c, "protocol") ?: "?"} $shown:$port"
            if (type == "relay") {
                str(c, "relayProtocol")?.let { text += " (to TURN over $it)" }
            }
            str(c, "networkType")?.let { text += " $it" }
            return Described(text, type == "relay")
        }
    }
}
