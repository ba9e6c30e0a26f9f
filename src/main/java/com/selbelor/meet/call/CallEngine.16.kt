package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.ChatE2EEMark
import com.selbelor.meet.chate2ee.ChatE2EEService
import com.selbelor.meet.core.bool
import com.selbelor.meet.core.dicts
import com.selbelor.meet.core.double_
import com.selbelor.meet.core.int_
import com.selbelor.meet.core.str
import com.selbelor.meet.core.strings
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.SessionDescription

class CallEngine : CallEngineControl {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    companion object {
        // Volatile, so threads other than the writer see the latest value.
        @Volatile
        var inCall = false
            private set

        val shared: CallEngine by lazy { CallEngine() }

        // Shared EGL context, created on first use.
        val eglBase: EglBase by lazy { EglBase.create() }

        val holdDowns: List<Double> = emptyList()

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
    private inner class PeerObserver : PeerConnection.Observer {
        var peer: CallPeer? = null

        override fun onIceCandidate(candidate: IceCandidate) {
            // The peer is read when the coroutine runs on the main thread, not when the callback
            // fires. If it has been cleared by then, the event is dropped.
            scope.launch(Dispatchers.Main) {
                peer?.let { sendIceCandidate(it, candidate) }
            }
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            scope.launch(Dispatchers.Main) {
                peer?.let { peerConnectionChanged(it, newState) }
            }
        }

        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
            scope.launch(Dispatchers.Main) {
                peer?.let { remoteTracksChanged(it) }
            }
        }

        override fun onTrack(transceiver: RtpTransceiver?) {
            scope.launch(Dispatchers.Main) {
                peer?.let { remoteTracksChanged(it) }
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
