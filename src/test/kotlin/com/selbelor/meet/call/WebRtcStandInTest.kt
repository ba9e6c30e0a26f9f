package com.selbelor.meet.call

import android.app.Application
import java.nio.ByteBuffer
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.DefaultVideoDecoderFactory
import livekit.org.webrtc.DefaultVideoEncoderFactory
import livekit.org.webrtc.EglBase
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The WebRTC stand-in (stubs/webrtc) driven as CallEngine drives WebRTC, by two engines in one process. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebRtcStandInTest {
    private class Side(factory: PeerConnectionFactory) : PeerConnection.Observer {
        val candidates = mutableListOf<IceCandidate>()
        val got = mutableListOf<String>()
        val pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), this)!!
        val dc = pc.createDataChannel("lucid-files", DataChannel.Init().apply { negotiated = true; id = 7 })!!
        init {
            dc.registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(previousAmount: Long) {}
                override fun onStateChange() {}
                override fun onMessage(buffer: DataChannel.Buffer) {
                    val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                    got += (if (buffer.binary) "binary " else "") + bytes.decodeToString()
                }
            })
        }
        fun send(text: String, binary: Boolean = false) = dc.send(DataChannel.Buffer(ByteBuffer.wrap(text.encodeToByteArray()), binary))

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

    /** One SDP step; the stand-in calls back before it returns. */
    private fun sdp(step: (SdpObserver) -> Unit): SessionDescription? {
        var made: SessionDescription? = null
        step(object : SdpObserver {
            override fun onCreateSuccess(d: SessionDescription) { made = d }
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) = fail(error)
            override fun onSetFailure(error: String?) = fail(error)
        })
        return made
    }

    @Test
    fun negotiatedChannelsOfTwoEnginesDeliverToEachOther() {
        val context = RuntimeEnvironment.getApplication()
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        val egl = EglBase.create()
        fun factory() = PeerConnectionFactory.builder()
            .setAudioDeviceModule(JavaAudioDeviceModule.builder(context).createAudioDeviceModule())
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        val a = Side(factory())
        val b = Side(factory())
        val init = RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
        for (type in listOf(MediaType.MEDIA_TYPE_AUDIO, MediaType.MEDIA_TYPE_VIDEO, MediaType.MEDIA_TYPE_VIDEO)) a.pc.addTransceiver(type, init)

        // The descriptions cross as text, as the relay carries them.
        val offer = sdp { a.pc.createOffer(it, MediaConstraints()) }!!
        sdp { a.pc.setLocalDescription(it, offer) }
        sdp { b.pc.setRemoteDescription(it, SessionDescription(SessionDescription.Type.OFFER, offer.description)) }
        val answer = sdp { b.pc.createAnswer(it, MediaConstraints()) }!!
        sdp { b.pc.setLocalDescription(it, answer) }
        assertFalse("nothing opens before the answer is back", b.send("early"))
        sdp { a.pc.setRemoteDescription(it, SessionDescription(SessionDescription.Type.ANSWER, answer.description)) }
        assertTrue(b.pc.addIceCandidate(a.candidates.single()))

        assertEquals(listOf("audio", "video", "video"), b.pc.transceivers.map { it.receiver.track()!!.kind() })
        assertEquals(PeerConnection.PeerConnectionState.CONNECTED, b.pc.connectionState())
        assertTrue(a.send("hello from a"))
        assertTrue(b.send("file", binary = true))
        assertEquals(listOf("hello from a"), b.got)
        assertEquals(listOf("binary file"), a.got)

        a.pc.close()
        assertEquals(DataChannel.State.CLOSED, b.dc.state())
        assertEquals(PeerConnection.PeerConnectionState.DISCONNECTED, b.pc.connectionState())
    }
}
