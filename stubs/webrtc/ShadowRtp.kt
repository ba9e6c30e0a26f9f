/*
 * Stands in for the native methods of livekit.org.webrtc.RtpTransceiver, RtpSender and RtpReceiver,
 * for the tests (not part of the app): they read and change the [Transceiver], [Sender] and
 * [Receiver] of NativeWebRtc.kt. A sender keeps its track and one encoding's limits; a receiver
 * has its remote track from the start, as in WebRTC.
 */
package stubs.webrtc

import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.RtpTransceiver.RtpTransceiverDirection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = RtpTransceiver::class, isInAndroidSdk = false)
class ShadowRtpTransceiver {
    companion object {
        @JvmStatic @Implementation
        fun nativeGetMediaType(t: Long): MediaStreamTrack.MediaType = Native.get<Transceiver>(t).type

        @JvmStatic @Implementation fun nativeGetMid(t: Long): String? = Native.get<Transceiver>(t).mid

        @JvmStatic @Implementation fun nativeGetSender(t: Long): RtpSender = RtpSender(Native.get<Transceiver>(t).sender)

        @JvmStatic @Implementation fun nativeGetReceiver(t: Long): RtpReceiver = RtpReceiver(Native.get<Transceiver>(t).receiver)

        @JvmStatic @Implementation fun nativeStopped(t: Long): Boolean = Native.get<Transceiver>(t).stopped

        @JvmStatic @Implementation fun nativeDirection(t: Long): RtpTransceiverDirection = Native.get<Transceiver>(t).direction

        @JvmStatic @Implementation fun nativeCurrentDirection(t: Long): RtpTransceiverDirection? = Native.get<Transceiver>(t).current

        @JvmStatic @Implementation
        fun nativeSetDirection(t: Long, d: RtpTransceiverDirection?): Boolean {
            val x = Native.get<Transceiver>(t)
            if (x.stopped || d == null || d == RtpTransceiverDirection.STOPPED) return false
            x.direction = d
            return true
        }

        @JvmStatic @Implementation
        fun nativeStopInternal(t: Long) = Native.get<Transceiver>(t).let { it.stopped = true; it.direction = RtpTransceiverDirection.STOPPED }

        /**
         * stopStandard stops the transceiver at once, as stopInternal does; in WebRTC it only
         * marks the transceiver stopping until the next negotiation.
         */
        @JvmStatic @Implementation fun nativeStopStandard(t: Long) = nativeStopInternal(t)
    }
}

@Implements(value = RtpSender::class, isInAndroidSdk = false)
class ShadowRtpSender {
    companion object {
        @JvmStatic @Implementation fun nativeGetTrack(s: Long): Long = Native.get<Sender>(s).track

        /**
         * This always succeeds, even for a track of the other kind, which WebRTC refuses.
         */
        @JvmStatic @Implementation
        fun nativeSetTrack(s: Long, track: Long): Boolean {
            Native.get<Sender>(s).track = track
            return true
        }

        @JvmStatic @Implementation fun nativeGetMediaType(s: Long): String = Native.get<Sender>(s).kind

        @JvmStatic @Implementation fun nativeGetId(s: Long): String = Native.get<Sender>(s).id

        /**
         * The result is always empty, whatever stream ids the sender was given, where WebRTC
         * returns them.
         */
        @JvmStatic @Implementation fun nativeGetStreams(s: Long): List<String> = emptyList()

        @JvmStatic @Implementation fun nativeGetParameters(s: Long): RtpParameters = Native.get<Sender>(s).parameters()

        @JvmStatic @Implementation
        fun nativeSetParameters(s: Long, p: RtpParameters?): Boolean = Native.get<Sender>(s).setParameters(p)
    }
}

@Implements(value = RtpReceiver::class, isInAndroidSdk = false)
class ShadowRtpReceiver {
    companion object {
        @JvmStatic @Implementation fun nativeGetTrack(r: Long): Long = Native.get<Receiver>(r).track

        @JvmStatic @Implementation fun nativeGetId(r: Long): String = Native.get<Receiver>(r).id
    }
}
