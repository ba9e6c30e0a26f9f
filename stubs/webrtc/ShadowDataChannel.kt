/*
 * Stands in for the native methods of livekit.org.webrtc.DataChannel, for the tests (not part of the
 * app): a channel is the [Channel] of NativeWebRtc.kt. It opens when its peer connection is linked
 * to another in this process that has a negotiated channel of the same id, and send() then hands
 * a copy of the bytes to that channel's observer.
 */
package stubs.webrtc

import livekit.org.webrtc.DataChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(value = DataChannel::class, isInAndroidSdk = false)
class ShadowDataChannel {
    @RealObject lateinit var real: DataChannel

    private val channel: Channel get() = Native[ReflectionHelpers.getField<Long>(real, "nativeDataChannel")]

    @Implementation
    fun nativeRegisterObserver(observer: DataChannel.Observer?): Long {
        channel.observer = observer
        return channel.handle
    }

    @Implementation fun nativeUnregisterObserver(observer: Long) { channel.observer = null }

    @Implementation fun nativeLabel(): String = channel.label

    @Implementation fun nativeId(): Int = channel.id

    @Implementation fun nativeState(): DataChannel.State = channel.state

    @Implementation fun nativeClose() = channel.close()

    @Implementation fun nativeSend(data: ByteArray, binary: Boolean): Boolean = channel.send(data, binary)
}
