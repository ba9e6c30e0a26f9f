/*
 * Stands in for the native methods of livekit.org.webrtc.PeerConnection, for the tests (not part of
 * the app): each call goes to the connection's [Pc] in NativeWebRtc.kt, which makes the SDP,
 * keeps the transceivers and data channels, and links two connections in this process.
 */
package stubs.webrtc

import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(value = PeerConnection::class, isInAndroidSdk = false)
class ShadowPeerConnection {
    @RealObject lateinit var real: PeerConnection

    private val pc: Pc get() = Native[ReflectionHelpers.getField<Long>(real, "nativePeerConnection")]

    private fun transceiver(t: Transceiver?): RtpTransceiver? = t?.let { Native.wrap(RtpTransceiver::class.java, it.handle) }

    @Implementation fun nativeGetLocalDescription(): SessionDescription? = pc.local

    @Implementation fun nativeGetRemoteDescription(): SessionDescription? = pc.remote

    @Implementation
    fun nativeCreateDataChannel(label: String?, init: DataChannel.Init?): DataChannel? =
        pc.createDataChannel(label.orEmpty(), init ?: DataChannel.Init())?.let { DataChannel(it.handle) }

    @Implementation fun nativeCreateOffer(observer: SdpObserver, constraints: MediaConstraints?) = pc.createOffer(observer, constraints)

    /**
     * The constraints are ignored here; WebRTC turns them into the options of the answer.
     */
    @Implementation fun nativeCreateAnswer(observer: SdpObserver, constraints: MediaConstraints?) = pc.createAnswer(observer)

    @Implementation fun nativeSetLocalDescription(observer: SdpObserver, sdp: SessionDescription?) = pc.setLocal(observer, sdp)

    @Implementation fun nativeSetRemoteDescription(observer: SdpObserver, sdp: SessionDescription?) = pc.setRemote(observer, sdp)

    /**
     * The configuration is neither applied nor checked, and success only means the connection is
     * not closed, where WebRTC rejects an invalid configuration.
     */
    @Implementation fun nativeSetConfiguration(config: PeerConnection.RTCConfiguration?): Boolean = !pc.closed

    /**
     * The mid, index and candidate text are ignored, so a malformed candidate is not refused as it
     * is in WebRTC.
     */
    @Implementation fun nativeAddIceCandidate(mid: String?, index: Int, sdp: String?): Boolean = pc.addIceCandidate()

    @Implementation fun nativeGetTransceivers(): List<RtpTransceiver> = pc.transceivers.mapNotNull { transceiver(it) }

    @Implementation fun nativeGetSenders(): List<RtpSender> = pc.transceivers.map { RtpSender(it.sender) }

    @Implementation fun nativeGetReceivers(): List<RtpReceiver> = pc.transceivers.map { RtpReceiver(it.receiver) }

    @Implementation
    fun nativeAddTransceiverOfType(type: MediaStreamTrack.MediaType?, init: RtpTransceiver.RtpTransceiverInit?): RtpTransceiver? =
        transceiver(pc.addTransceiver(type ?: MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, direction(init), 0L))

    @Implementation
    fun nativeAddTransceiverWithTrack(track: Long, init: RtpTransceiver.RtpTransceiverInit?): RtpTransceiver? =
        transceiver(pc.addTransceiver(type(track), direction(init), track))

    /**
     * The stream ids are dropped here, unlike in WebRTC.
     */
    @Implementation
    fun nativeAddTrack(track: Long, streamIds: List<String>?): RtpSender? =
        pc.addTransceiver(type(track), RtpTransceiver.RtpTransceiverDirection.SEND_RECV, track)?.let { RtpSender(it.sender) }

    /**
     * The stats reach the callback at once on the calling thread, where WebRTC delivers them
     * later.
     */
    @Implementation fun nativeNewGetStats(callback: RTCStatsCollectorCallback) = callback.onStatsDelivered(pc.stats())

    @Implementation fun nativeSignalingState(): PeerConnection.SignalingState = pc.signaling

    @Implementation fun nativeIceConnectionState(): PeerConnection.IceConnectionState = pc.ice

    @Implementation fun nativeConnectionState(): PeerConnection.PeerConnectionState = pc.connection

    @Implementation fun nativeIceGatheringState(): PeerConnection.IceGatheringState = pc.gathering

    @Implementation fun nativeClose() = pc.close()

    private fun type(track: Long) =
        if (Native.get<Track>(track).kind == "audio") MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO else MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO

    private fun direction(init: RtpTransceiver.RtpTransceiverInit?): RtpTransceiver.RtpTransceiverDirection =
        init?.let { ReflectionHelpers.getField<RtpTransceiver.RtpTransceiverDirection>(it, "direction") }
            ?: RtpTransceiver.RtpTransceiverDirection.SEND_RECV

    companion object {
        @JvmStatic @Implementation
        fun nativeCreatePeerConnectionObserver(observer: PeerConnection.Observer?): Long = observer?.let { Native.add(it) } ?: 0L
    }
}
