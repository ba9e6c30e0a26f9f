/*
 * Stands in for the native methods of livekit.org.webrtc.ExternalAudioProcessingFactory, for the
 * tests (not part of the app): LiveKit makes one for every room's peer connection factory, and its
 * Java half refuses to set processors on a module pointer of 0 ("has been disposed"). The native
 * side's one default audio processing module is a handle of the stand-in (NativeWebRtc.kt); audio
 * does not flow, so the processors and bypass flags it is given (its other natives) do nothing.
 */
package stubs.webrtc

import livekit.org.webrtc.ExternalAudioProcessingFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = ExternalAudioProcessingFactory::class, isInAndroidSdk = false)
class ShadowExternalAudioProcessingFactory {
    companion object {
        private val defaultApm = Held().handle

        @JvmStatic @Implementation fun nativeGetDefaultApm(): Long = defaultApm
    }
}
