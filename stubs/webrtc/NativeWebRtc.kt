/*
 * Stand-in for the native half of WebRTC (libjingle_peerconnection_so, which does not load on
 * these machines), for the tests (not part of the app): the objects that the livekit.org.webrtc
 * classes hold by their native handles (peer connections, transceivers with their senders and
 * receivers, tracks, sources, data channels), kept in memory. The Shadow* classes beside this
 * file send the Java classes' native methods here; the Java half runs as it is.
 *
 * A peer connection describes itself in SDP of WebRTC's shape: one m-section per transceiver and
 * one for data channels, each with the connection's ICE credentials and its own DTLS fingerprint.
 * Two connections in this process are linked once both are stable and each has applied the
 * other's description (my local fingerprint is your remote one, and the other way round): both
 * then report CONNECTED, and their negotiated data channels of the same id open and deliver what
 * the other sends. No ICE runs: each new set of ICE credentials gives one host candidate on
 * 127.0.0.1, and any candidate is accepted once a remote description is set. Media frames do not
 * flow; a remote track is announced (onTrack) when the remote side says it sends.
 */
package stubs.webrtc

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStreamTrack.MediaType
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnection.IceConnectionState
import livekit.org.webrtc.PeerConnection.IceGatheringState
import livekit.org.webrtc.PeerConnection.PeerConnectionState
import livekit.org.webrtc.PeerConnection.SignalingState
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.RtpTransceiver.RtpTransceiverDirection
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The handle table: what a Java object's `native…` long stands for. State changes hold its lock. */
internal object Native {
    private val next = AtomicLong(0x1000)
    private val objects = ConcurrentHashMap<Long, Any>()
    val random = SecureRandom()
    /** Open peer connections, the candidates for linking. */
    val pcs: MutableList<Pc> = CopyOnWriteArrayList()

    fun add(o: Any): Long = next.incrementAndGet().also { objects[it] = o }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(handle: Long): T = objects[handle] as T

    fun hex(bytes: Int, sep: String): String =
        ByteArray(bytes).also(random::nextBytes).joinToString(sep) { "%02X".format(it) }

    fun word(n: Int): String = (1..n).map { "abcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(36)] }.joinToString("")

    fun kind(t: MediaType?): String = if (t == MediaType.MEDIA_TYPE_AUDIO) "audio" else "video"

    /** A Java wrapper whose constructor is not public, as the native side builds them. */
    fun <T> wrap(type: Class<T>, handle: Long): T =
        ReflectionHelpers.callConstructor(type, ClassParameter.from(Long::class.javaPrimitiveType, handle))
}

/** Anything a handle names; registers itself. */
internal open class Held {
    val handle: Long = Native.add(this)
}

internal class Source(val kind: String, val screencast: Boolean) : Held()

internal class Track(val kind: String, val id: String) : Held() {
    @Volatile var enabled = true
    @Volatile var ended = false
}

internal class Sender(val kind: String) : Held() {
    val id = UUID.randomUUID().toString()
    @Volatile var track = 0L
    private var degradation = RtpParameters.DegradationPreference.BALANCED
    private var encoding = RtpParameters.Encoding(null, true, null)

    /** A fresh copy each call, as the native getter builds one. */
    fun parameters(): RtpParameters = synchronized(this) {
        val rtcp = ReflectionHelpers.callConstructor(RtpParameters.Rtcp::class.java,
            ClassParameter.from(String::class.java, id), ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        ReflectionHelpers.callConstructor(RtpParameters::class.java,
            ClassParameter.from(String::class.java, Native.word(8)),
            ClassParameter.from(RtpParameters.DegradationPreference::class.java, degradation),
            ClassParameter.from(RtpParameters.Rtcp::class.java, rtcp),
            ClassParameter.from(List::class.java, listOf<RtpParameters.HeaderExtension>()),
            ClassParameter.from(List::class.java, mutableListOf(copy(encoding))),
            ClassParameter.from(List::class.java, listOf<RtpParameters.Codec>()))
    }

    fun setParameters(p: RtpParameters?): Boolean = synchronized(this) {
        val e = p?.encodings?.firstOrNull() ?: return false
        encoding = copy(e)
        p.degradationPreference?.let { degradation = it }
        true
    }

    private fun copy(e: RtpParameters.Encoding) = RtpParameters.Encoding(e.rid, e.active, e.scaleResolutionDownBy).also {
        it.bitratePriority = e.bitratePriority; it.networkPriority = e.networkPriority
        it.maxBitrateBps = e.maxBitrateBps; it.minBitrateBps = e.minBitrateBps
        it.maxFramerate = e.maxFramerate; it.numTemporalLayers = e.numTemporalLayers
    }
}

internal class Receiver(val kind: String) : Held() {
    val id = UUID.randomUUID().toString()
    val track = Track(kind, UUID.randomUUID().toString()).handle
}

internal class Transceiver(val type: MediaType, @Volatile var direction: RtpTransceiverDirection) : Held() {
    val kind = Native.kind(type)
    @Volatile var mid: String? = null
    @Volatile var current: RtpTransceiverDirection? = null
    @Volatile var stopped = false
    /** Whether onTrack has told of its remote track. */
    var announced = false
    val sender = Sender(kind).handle
    val receiver = Receiver(kind).handle
}

internal class Channel(val label: String, val id: Int, val negotiated: Boolean) : Held() {
    @Volatile var state = DataChannel.State.CONNECTING
    @Volatile var observer: DataChannel.Observer? = null
    /** The other end, once linked. */
    @Volatile var peer: Channel? = null
    val counts = LongArray(4) // messages sent, bytes sent, messages received, bytes received

    /** Delivers a copy of [data] to the other end; false unless open. */
    fun send(data: ByteArray, binary: Boolean): Boolean {
        val to = synchronized(Native) { if (state == DataChannel.State.OPEN) peer else null } ?: return false
        counts[0]++; counts[1] += data.size.toLong(); to.counts[2]++; to.counts[3] += data.size.toLong()
        to.observer?.onMessage(DataChannel.Buffer(ByteBuffer.wrap(data.copyOf()), binary))
        return true
    }

    fun close() {
        val other = synchronized(Native) {
            if (state == DataChannel.State.CLOSED) return
            state = DataChannel.State.CLOSED
            peer?.also { it.state = DataChannel.State.CLOSED; it.peer = null; peer = null }
        }
        observer?.onStateChange()
        other?.observer?.onStateChange()
    }
}

/** One m-section of an SDP: its kind (audio, video, application), mid and direction. */
internal data class Section(val kind: String, val mid: String, val direction: String)

internal class Pc(val observer: PeerConnection.Observer) : Held() {
    private val fingerprint = "sha-256 " + Native.hex(32, ":")
    private val session = Native.random.nextLong() ushr 1
    private val port = 40000 + Native.random.nextInt(20000)
    private var version = 1
    private var ufrag = Native.word(4)
    private var pwd = Native.word(24)
    private var gathered: String? = null
    private var dataMid: String? = null
    @Volatile var local: SessionDescription? = null
    @Volatile var remote: SessionDescription? = null
    @Volatile var signaling = SignalingState.STABLE
    @Volatile var ice = IceConnectionState.NEW
    @Volatile var connection = PeerConnectionState.NEW
    @Volatile var gathering = IceGatheringState.NEW
    val transceivers: MutableList<Transceiver> = CopyOnWriteArrayList()
    val channels: MutableList<Channel> = CopyOnWriteArrayList()
    @Volatile var partner: Pc? = null
    @Volatile var closed = false

    init { Native.pcs.add(this) }

    fun addTransceiver(type: MediaType, direction: RtpTransceiverDirection, track: Long): Transceiver? {
        if (closed) return null
        return Transceiver(type, direction).also { Native.get<Sender>(it.sender).track = track; transceivers.add(it) }
    }

    fun createDataChannel(label: String, init: DataChannel.Init): Channel? {
        if (closed) return null
        val c = Channel(label, init.id, init.negotiated)
        channels.add(c)
        partner?.let { openChannels(this, it) }
        return c
    }

    fun createOffer(o: SdpObserver, c: MediaConstraints?) {
        val sdp = synchronized(Native) {
            if (closed) null else {
                if (c?.mandatory.orEmpty().any { it.key == "IceRestart" && it.value == "true" }) {
                    ufrag = Native.word(4); pwd = Native.word(24)
                }
                val xs = transceivers.filter { !it.stopped }
                for (t in xs) if (t.mid == null) t.mid = freshMid()
                if (channels.isNotEmpty() && dataMid == null) dataMid = freshMid()
                write(xs.map { Section(it.kind, it.mid!!, sdpDirection(it.direction)) } +
                    listOfNotNull(dataMid?.let { Section("application", it, "") }), "actpass")
            }
        }
        if (sdp == null) o.onCreateFailure("CreateOffer called when PeerConnection is closed.")
        else o.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    fun createAnswer(o: SdpObserver) {
        val sdp = synchronized(Native) {
            val offer = remote
            if (closed || signaling != SignalingState.HAVE_REMOTE_OFFER || offer == null) null
            else write(sections(offer.description).map { s ->
                val t = transceivers.firstOrNull { it.mid == s.mid }
                if (t == null) s.copy(direction = if (s.kind == "application") "" else "inactive")
                else s.copy(direction = answer(sdpDirection(t.direction), s.direction))
            }, "active")
        }
        if (sdp == null) o.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.")
        else o.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    fun setLocal(o: SdpObserver, d: SessionDescription?) {
        val before = signaling
        val error = synchronized(Native) {
            check(d, "local", SignalingState.HAVE_LOCAL_OFFER) ?: run {
                local = d
                signaling = if (d!!.type == SessionDescription.Type.OFFER) SignalingState.HAVE_LOCAL_OFFER else SignalingState.STABLE
                null
            }
        }
        if (error != null) return o.onSetFailure(error)
        if (signaling != before) observer.onSignalingChange(signaling)
        o.onSetSuccess()
        gather()
        link()
    }

    fun setRemote(o: SdpObserver, d: SessionDescription?) {
        val before = signaling
        val announce = mutableListOf<Transceiver>()
        val error = synchronized(Native) {
            check(d, "remote", SignalingState.HAVE_REMOTE_OFFER) ?: run {
                remote = d
                val offer = d!!.type == SessionDescription.Type.OFFER
                signaling = if (offer) SignalingState.HAVE_REMOTE_OFFER else SignalingState.STABLE
                for (s in sections(d.description).filter { it.kind == "audio" || it.kind == "video" }) {
                    // An offer's section finds its transceiver by mid, then an unused one of its
                    // kind, else brings a receive-only one, as WebRTC does.
                    val t = transceivers.firstOrNull { it.mid == s.mid }
                        ?: transceivers.firstOrNull { offer && it.mid == null && it.kind == s.kind }
                        ?: if (offer) addTransceiver(if (s.kind == "audio") MediaType.MEDIA_TYPE_AUDIO else MediaType.MEDIA_TYPE_VIDEO,
                            RtpTransceiverDirection.RECV_ONLY, 0L) else null
                    if (t == null) continue
                    t.mid = s.mid
                    if (!offer) t.current = direction(answer(sdpDirection(t.direction), s.direction))
                    if (s.direction.startsWith("send") && !t.announced) { t.announced = true; announce.add(t) }
                }
                null
            }
        }
        if (error != null) return o.onSetFailure(error)
        if (signaling != before) observer.onSignalingChange(signaling)
        for (t in announce) {
            observer.onTrack(Native.wrap(RtpTransceiver::class.java, t.handle))
            observer.onAddTrack(RtpReceiver(t.receiver), arrayOf())
        }
        o.onSetSuccess()
        link()
    }

    /** Null when [d] may be applied now, else WebRTC's kind of error text. */
    private fun check(d: SessionDescription?, side: String, offered: SignalingState): String? {
        val what = "Failed to set $side ${d?.type?.canonicalForm() ?: "null"} sdp: "
        return when {
            closed -> what + "Called in wrong state: closed"
            d == null || !d.description.startsWith("v=") -> what + "Failed to parse SessionDescription. Expect line: v="
            d.type == SessionDescription.Type.OFFER ->
                if (signaling == SignalingState.STABLE || signaling == offered) null else what + "Called in wrong state: " + signaling
            d.type == SessionDescription.Type.ANSWER ->
                if (signaling != SignalingState.STABLE && signaling != offered) null else what + "Called in wrong state: " + signaling
            else -> what + "Only offers and answers are kept by the stand-in."
        }
    }

    fun addIceCandidate(): Boolean = !closed && remote != null

    fun close() {
        val (other, ends) = synchronized(Native) {
            if (closed) return
            closed = true
            signaling = SignalingState.CLOSED; ice = IceConnectionState.CLOSED; connection = PeerConnectionState.CLOSED
            Native.pcs.remove(this)
            val ends = channels.mapNotNull { c -> c.state = DataChannel.State.CLOSED; c.peer.also { c.peer = null } }
            ends.forEach { it.state = DataChannel.State.CLOSED; it.peer = null }
            partner.also { it?.partner = null; partner = null } to ends
        }
        // Like the spec's close(), no event fires here; the other side sees its link drop.
        ends.forEach { it.observer?.onStateChange() }
        other?.drop()
    }

    private fun drop() {
        ice = IceConnectionState.DISCONNECTED; observer.onIceConnectionChange(ice)
        connection = PeerConnectionState.DISCONNECTED; observer.onConnectionChange(connection)
    }

    /** Links this connection to the one whose descriptions mirror its own, if both are stable. */
    private fun link() {
        val other = synchronized(Native) {
            val mine = local?.let { fingerprintOf(it.description) }
            val theirs = remote?.let { fingerprintOf(it.description) }
            if (partner != null || closed || signaling != SignalingState.STABLE || mine == null || theirs == null) return
            Native.pcs.firstOrNull {
                it !== this && it.partner == null && !it.closed && it.signaling == SignalingState.STABLE &&
                    it.local?.let { d -> fingerprintOf(d.description) } == theirs &&
                    it.remote?.let { d -> fingerprintOf(d.description) } == mine
            }?.also { partner = it; it.partner = this }
        } ?: return
        connect(); other.connect()
        openChannels(this, other)
    }

    private fun connect() {
        ice = IceConnectionState.CHECKING; observer.onIceConnectionChange(ice)
        connection = PeerConnectionState.CONNECTING; observer.onConnectionChange(connection)
        ice = IceConnectionState.CONNECTED; observer.onIceConnectionChange(ice)
        connection = PeerConnectionState.CONNECTED; observer.onConnectionChange(connection)
    }

    /** One host candidate for each new set of ICE credentials put in a local description. */
    private fun gather() {
        val candidate = synchronized(Native) {
            val d = local ?: return
            if (closed || gathered == ufrag) return
            gathered = ufrag
            IceCandidate(sections(d.description).firstOrNull()?.mid ?: "0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host generation 0 ufrag $ufrag network-id 1")
        }
        gathering = IceGatheringState.GATHERING; observer.onIceGatheringChange(gathering)
        observer.onIceCandidate(candidate)
        gathering = IceGatheringState.COMPLETE; observer.onIceGatheringChange(gathering)
    }

    /** A stats report of the link: transport, candidate pair and candidates, and each data channel. */
    fun stats(): RTCStatsReport {
        val t = System.currentTimeMillis() * 1000
        val out = LinkedHashMap<String, RTCStats>()
        fun add(type: String, id: String, vararg members: Pair<String, Any>) { out[id] = RTCStats(t, type, id, mapOf(*members)) }
        val open = channels.count { it.peer != null }
        add("peer-connection", "P", "dataChannelsOpened" to open, "dataChannelsClosed" to channels.size - open)
        val sent = channels.sumOf { it.counts[1] }
        val received = channels.sumOf { it.counts[3] }
        partner?.let { other ->
            add("transport", "T01", "selectedCandidatePairId" to "CP1", "dtlsState" to "connected", "bytesSent" to sent, "bytesReceived" to received)
            add("candidate-pair", "CP1", "transportId" to "T01", "localCandidateId" to "IL1", "remoteCandidateId" to "IR1",
                "state" to "succeeded", "nominated" to true, "currentRoundTripTime" to 0.001, "bytesSent" to sent, "bytesReceived" to received)
            add("local-candidate", "IL1", "candidateType" to "host", "protocol" to "udp", "address" to "127.0.0.1", "port" to port)
            add("remote-candidate", "IR1", "candidateType" to "host", "protocol" to "udp", "address" to "127.0.0.1", "port" to other.port)
        }
        for (c in channels) add("data-channel", "D" + c.handle, "label" to c.label, "dataChannelIdentifier" to c.id,
            "state" to c.state.name.lowercase(), "messagesSent" to c.counts[0], "bytesSent" to c.counts[1],
            "messagesReceived" to c.counts[2], "bytesReceived" to c.counts[3])
        return RTCStatsReport(t, out)
    }

    private fun freshMid(): String {
        val used = transceivers.mapNotNull { it.mid?.toIntOrNull() } + listOfNotNull(dataMid?.toIntOrNull())
        return ((used.maxOrNull() ?: -1) + 1).toString()
    }

    private fun write(ms: List<Section>, setup: String): String {
        val out = mutableListOf("v=0", "o=- $session ${version++} IN IP4 127.0.0.1", "s=-", "t=0 0")
        if (ms.isNotEmpty()) out += "a=group:BUNDLE " + ms.joinToString(" ") { it.mid }
        out += "a=msid-semantic: WMS"
        for (m in ms) {
            out += when (m.kind) {
                "audio" -> "m=audio 9 UDP/TLS/RTP/SAVPF 111"
                "video" -> "m=video 9 UDP/TLS/RTP/SAVPF 96"
                else -> "m=application 9 UDP/DTLS/SCTP webrtc-datachannel"
            }
            out += listOf("c=IN IP4 0.0.0.0", "a=ice-ufrag:$ufrag", "a=ice-pwd:$pwd", "a=fingerprint:$fingerprint",
                "a=setup:$setup", "a=mid:${m.mid}")
            out += when (m.kind) {
                "audio" -> listOf("a=${m.direction}", "a=rtcp-mux", "a=rtpmap:111 opus/48000/2", "a=fmtp:111 minptime=10;useinbandfec=1")
                "video" -> listOf("a=${m.direction}", "a=rtcp-mux", "a=rtpmap:96 VP8/90000")
                else -> listOf("a=sctp-port:5000")
            }
        }
        return out.joinToString("\r\n", postfix = "\r\n")
    }

    companion object {
        private val directions = listOf("sendrecv", "sendonly", "recvonly", "inactive")

        fun sections(sdp: String): List<Section> {
            val out = mutableListOf<Section>()
            var kind: String? = null
            var mid = ""
            var dir = "sendrecv"
            fun flush() { kind?.let { out += Section(it, mid, dir) } }
            for (l in sdp.lines().map(String::trim)) when {
                l.startsWith("m=") -> { flush(); kind = l.substring(2).substringBefore(' '); mid = out.size.toString(); dir = "sendrecv" }
                l.startsWith("a=mid:") -> mid = l.substring(6)
                l.startsWith("a=") && l.substring(2) in directions -> dir = l.substring(2)
            }
            flush()
            return out
        }

        fun fingerprintOf(sdp: String): String? =
            sdp.lines().firstOrNull { it.startsWith("a=fingerprint:") }?.substringAfter(':')?.trim()

        fun sdpDirection(d: RtpTransceiverDirection): String = when (d) {
            RtpTransceiverDirection.SEND_RECV -> "sendrecv"
            RtpTransceiverDirection.SEND_ONLY -> "sendonly"
            RtpTransceiverDirection.RECV_ONLY -> "recvonly"
            else -> "inactive"
        }

        fun direction(sdp: String): RtpTransceiverDirection = when (sdp) {
            "sendrecv" -> RtpTransceiverDirection.SEND_RECV
            "sendonly" -> RtpTransceiverDirection.SEND_ONLY
            "recvonly" -> RtpTransceiverDirection.RECV_ONLY
            else -> RtpTransceiverDirection.INACTIVE
        }

        /** The direction that answers [theirs] for a side that wants [mine] (both in SDP words). */
        fun answer(mine: String, theirs: String): String {
            val send = mine.startsWith("send") && (theirs == "sendrecv" || theirs == "recvonly")
            val recv = (mine == "sendrecv" || mine == "recvonly") && theirs.startsWith("send")
            return if (send && recv) "sendrecv" else if (send) "sendonly" else if (recv) "recvonly" else "inactive"
        }

        /** Opens the negotiated channels of [a] and [b] that share an id, and tells both ends. */
        fun openChannels(a: Pc, b: Pc) {
            val opened = synchronized(Native) {
                a.channels.filter { it.negotiated && it.peer == null && it.state == DataChannel.State.CONNECTING }.flatMap { c ->
                    val d = b.channels.firstOrNull { it.negotiated && it.peer == null && it.state == DataChannel.State.CONNECTING && it.id == c.id }
                    if (d == null) emptyList() else {
                        c.peer = d; d.peer = c
                        c.state = DataChannel.State.OPEN; d.state = DataChannel.State.OPEN
                        listOf(c, d)
                    }
                }
            }
            opened.forEach { it.observer?.onStateChange() }
        }
    }
}
