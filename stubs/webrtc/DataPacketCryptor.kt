/*
 * Stands in for livekit.org.webrtc.DataPacketCryptor and DataPacketCryptorFactory of WebRTC 144, for
 * the tests (not part of the app): the served WebRTC (125) has neither, while LiveKit 2.26.0 makes
 * one for every room connected with E2EE options (its DataPacketCryptorManagerImpl) and disposes of
 * it when the room is cleaned up. Only that much is here; encrypting data packets (encrypt, decrypt,
 * EncryptedPacket) needs a connected room, which no LiveKit server gives these tests.
 */
package livekit.org.webrtc

import stubs.webrtc.Held

/** A data packet cryptor, held by its native handle (NativeWebRtc.kt) until disposed. */
open class DataPacketCryptor(private var nativePtr: Long) {
    fun dispose() {
        check(nativePtr != 0L) { "DataPacketCryptor has been disposed." }
        nativePtr = 0
    }
}

open class DataPacketCryptorFactory {
    companion object {
        /** A cryptor over [keyProvider]'s keys; the provider must exist. */
        @JvmStatic
        fun createDataPacketCryptor(algorithm: FrameCryptorAlgorithm, keyProvider: FrameCryptorKeyProvider): DataPacketCryptor {
            check(keyProvider.getNativeKeyProvider() != 0L) { "FrameCryptorKeyProvider has been disposed." }
            return DataPacketCryptor(Held().handle)
        }
    }
}
