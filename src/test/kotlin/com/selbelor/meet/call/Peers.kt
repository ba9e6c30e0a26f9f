package com.selbelor.meet.call

import android.content.Context
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.audio.JavaAudioDeviceModule

/** What the tests that play the far phone of a call share: a peer connection of the WebRTC stand-in (stubs/webrtc)
 *  whose observer keeps its ICE candidates, and SDP steps, which the stand-in answers at once. */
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
}
