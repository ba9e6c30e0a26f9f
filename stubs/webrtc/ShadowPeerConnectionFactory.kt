/*
 * Stands in for the native methods of livekit.org.webrtc.PeerConnectionFactory, for the tests (not
 * part of the app): the factory, its peer connections, and its audio and video sources and tracks
 * are made in [Native] (NativeWebRtc.kt). initialize and the builder run as they are: under
 * Robolectric, System.loadLibrary does nothing and the other natives they call are no-ops.
 */
package stubs.webrtc

import android.content.Context
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.SSLCertificateVerifier
import livekit.org.webrtc.VideoDecoderFactory
import livekit.org.webrtc.VideoEncoderFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = PeerConnectionFactory::class, isInAndroidSdk = false)
class ShadowPeerConnectionFactory {
    companion object {
        @JvmStatic @Implementation
        fun nativeCreatePeerConnectionFactory(
            context: Context?, options: PeerConnectionFactory.Options?, audioDeviceModule: Long,
            audioEncoderFactory: Long, audioDecoderFactory: Long, videoEncoderFactory: VideoEncoderFactory?,
            videoDecoderFactory: VideoDecoderFactory?, audioProcessor: Long, fecController: Long,
            networkController: Long, networkStatePredictor: Long, neteq: Long,
        ): PeerConnectionFactory = Native.wrap(PeerConnectionFactory::class.java, Held().handle)

        @JvmStatic @Implementation
        fun nativeCreatePeerConnection(
            factory: Long, config: PeerConnection.RTCConfiguration?, constraints: MediaConstraints?,
            observer: Long, verifier: SSLCertificateVerifier?,
        ): Long = Pc(Native[observer]).handle

        @JvmStatic @Implementation
        fun nativeCreateAudioSource(factory: Long, constraints: MediaConstraints?): Long = Source("audio", false).handle

        @JvmStatic @Implementation
        fun nativeCreateVideoSource(factory: Long, screencast: Boolean, alignTimestamps: Boolean): Long =
            Source("video", screencast).handle

        @JvmStatic @Implementation
        fun nativeCreateAudioTrack(factory: Long, id: String?, source: Long): Long = Track("audio", id.orEmpty()).handle

        @JvmStatic @Implementation
        fun nativeCreateVideoTrack(factory: Long, id: String?, source: Long): Long = Track("video", id.orEmpty()).handle
    }
}
