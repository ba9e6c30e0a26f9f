package com.selbelor.meet.call

import android.content.Context
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.StandInPhone.until
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.MediaStreamTrack.MediaType
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.audio.JavaAudioDeviceModule

/** What the tests that play the far phone of a call share: a peer connection of the WebRTC stand-in (stubs/webrtc)
 *  whose observer keeps its ICE candidates, SDP steps, which the stand-in answers at once, and the far phone itself. */
object Peers {
    open class Observer : PeerConnection.Observer {
        val candidates = mutableListOf<IceCandidate>()
        override fun onIceCandidate(candidate: IceCandidate) { candidates += candidate }
        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onDataChannel(dc: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
    }

    fun connection(ctx: Context, observer: PeerConnection.Observer): PeerConnection = PeerConnectionFactory.builder()
        .setAudioDeviceModule(JavaAudioDeviceModule.builder(ctx).createAudioDeviceModule())
        .createPeerConnectionFactory().createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), observer)!!

    /** Runs one SDP step and gives what it made. */
    fun sdp(step: (SdpObserver) -> Unit): SessionDescription? {
        var made: SessionDescription? = null
        step(object : SdpObserver {
            override fun onCreateSuccess(d: SessionDescription) { made = d }
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) = throw AssertionError(error)
            override fun onSetFailure(error: String?) = throw AssertionError(error)
        })
        return made
    }

    /** Data sent on a channel, as the stand-in hands it on. */
    fun DataChannel.Buffer.bytes() = ByteArray(data.remaining()).also { data.get(it) }

    /** The far phone in a call ([model] signed in), driven through the relay with its device's client. */
    class FarPhone(val model: MeetModel) : Observer() {
        val c = model.client!!
        var peer = ""
        val events = ArrayList<Map<String, Any?>>()
        /** What reached its data channel. */
        val got = ArrayList<String>()
        lateinit var pc: PeerConnection
        lateinit var dc: DataChannel

        fun post(path: String, body: Map<String, Any?>) = runBlocking { c.post(path, body + ("peer" to peer)) }

        fun join(room: String, wait: String? = null) = runBlocking { c.post("/v1/join", mapOf("room" to room, "wait" to wait)) }
            .also { peer = it["peer"] as String }

        /** Reads its events, without waiting on the relay, until one matches. */
        fun await(match: (Map<String, Any?>) -> Boolean): Map<String, Any?> {
            until {
                val after = events.lastOrNull()?.get("seq")?.toString() ?: "0"
                val r = runBlocking { c.get("/v1/events", mapOf("peer" to peer, "after" to after, "hold" to "0")) }
                events += (r["events"] as List<*>).filterIsInstance<Map<String, Any?>>()
                events.any(match)
            }
            return events.first(match)
        }

        /** Offers [to] a connection as the engine does (its data channel and three transceivers) and takes the answer. */
        fun connect(ctx: Context, to: String) {
            pc = connection(ctx, this)
            dc = pc.createDataChannel("lucid-files", DataChannel.Init().apply { negotiated = true; id = 7 })!!
            dc.registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(previousAmount: Long) {}
                override fun onStateChange() {}
                override fun onMessage(buffer: DataChannel.Buffer) { got += buffer.bytes().decodeToString() }
            })
            val init = RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            for (type in listOf(MediaType.MEDIA_TYPE_AUDIO, MediaType.MEDIA_TYPE_VIDEO, MediaType.MEDIA_TYPE_VIDEO)) pc.addTransceiver(type, init)
            val offer = sdp { pc.createOffer(it, MediaConstraints()) }!!
            sdp { pc.setLocalDescription(it, offer) }
            post("/v1/signal", mapOf("to" to to, "data" to mapOf("kind" to "offer", "sdp" to mapOf("type" to "offer", "sdp" to offer.description))))
            val answer = await { it["type"] == "signal" && (it["data"] as Map<*, *>)["kind"] == "answer" }["data"] as Map<*, *>
            sdp { pc.setRemoteDescription(it, SessionDescription(SessionDescription.Type.ANSWER, (answer["sdp"] as Map<*, *>)["sdp"] as String)) }
        }

        fun send(text: String) = dc.send(DataChannel.Buffer(ByteBuffer.wrap(text.encodeToByteArray()), false))
    }
}
