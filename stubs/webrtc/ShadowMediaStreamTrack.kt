/*
 * Stands in for the native methods of livekit.org.webrtc.MediaStreamTrack and MediaSource, for the
 * tests (not part of the app): a track is the [Track] of NativeWebRtc.kt, with its id, kind and
 * enabled flag; sources are live. Media frames do not flow, so sinks and volume do nothing.
 */
package stubs.webrtc

import livekit.org.webrtc.MediaSource
import livekit.org.webrtc.MediaStreamTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = MediaStreamTrack::class, isInAndroidSdk = false)
class ShadowMediaStreamTrack {
    companion object {
        @JvmStatic @Implementation fun nativeGetId(t: Long): String = Native.get<Track>(t).id

        @JvmStatic @Implementation fun nativeGetKind(t: Long): String = Native.get<Track>(t).kind

        @JvmStatic @Implementation fun nativeGetEnabled(t: Long): Boolean = Native.get<Track>(t).enabled

        @JvmStatic @Implementation
        fun nativeSetEnabled(t: Long, enabled: Boolean): Boolean {
            Native.get<Track>(t).enabled = enabled
            return true
        }

        @JvmStatic @Implementation
        fun nativeGetState(t: Long): MediaStreamTrack.State =
            if (Native.get<Track>(t).ended) MediaStreamTrack.State.ENDED else MediaStreamTrack.State.LIVE
    }
}

@Implements(value = MediaSource::class, isInAndroidSdk = false)
class ShadowMediaSource {
    companion object {
        @JvmStatic @Implementation fun nativeGetState(s: Long): MediaSource.State = MediaSource.State.LIVE
    }
}
