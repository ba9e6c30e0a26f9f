/*
 * Stands in for livekit.org.webrtc.FrameCryptorFactory, for the tests (not part of the app): a copy
 * of the served (125) class, which test-classes put ahead of it, with the 8-argument
 * createFrameCryptorKeyProvider of WebRTC 144 that LiveKit 2.26.0's BaseKeyProvider calls (a shadow
 * cannot add a method). The native half is the stand-in's (NativeWebRtc.kt): key providers and
 * cryptors are handles. Frames are not encrypted, as media frames do not flow.
 */
package livekit.org.webrtc

import stubs.webrtc.Held

open class FrameCryptorFactory {
    companion object {
        @JvmStatic
        fun createFrameCryptorKeyProvider(
            sharedKey: Boolean, ratchetSalt: ByteArray, ratchetWindowSize: Int, uncryptedMagicBytes: ByteArray,
            failureTolerance: Int, keyRingSize: Int, discardFrameWhenCryptorNotReady: Boolean,
        ): FrameCryptorKeyProvider = nativeCreateFrameCryptorKeyProvider()

        /** WebRTC 144's form, naming the key derivation (125 derives by PBKDF2). */
        @JvmStatic
        fun createFrameCryptorKeyProvider(
            sharedKey: Boolean, ratchetSalt: ByteArray, ratchetWindowSize: Int, uncryptedMagicBytes: ByteArray,
            failureTolerance: Int, keyRingSize: Int, discardFrameWhenCryptorNotReady: Boolean,
            keyDerivationAlgorithm: FrameCryptorKeyDerivationAlgorithm,
        ): FrameCryptorKeyProvider = nativeCreateFrameCryptorKeyProvider()

        @JvmStatic
        fun createFrameCryptorForRtpSender(
            factory: PeerConnectionFactory, rtpSender: RtpSender, participantId: String,
            algorithm: FrameCryptorAlgorithm, keyProvider: FrameCryptorKeyProvider,
        ): FrameCryptor = nativeCreateFrameCryptor(factory.getNativeOwnedFactoryAndThreads(), rtpSender.getNativeRtpSender(),
            keyProvider.getNativeKeyProvider())

        @JvmStatic
        fun createFrameCryptorForRtpReceiver(
            factory: PeerConnectionFactory, rtpReceiver: RtpReceiver, participantId: String,
            algorithm: FrameCryptorAlgorithm, keyProvider: FrameCryptorKeyProvider,
        ): FrameCryptor = nativeCreateFrameCryptor(factory.getNativeOwnedFactoryAndThreads(), rtpReceiver.getNativeRtpReceiver(),
            keyProvider.getNativeKeyProvider())

        private fun nativeCreateFrameCryptorKeyProvider() = FrameCryptorKeyProvider(Held().handle)

        /** The pointers are read as the Java half reads them, so a disposed sender or factory still throws. */
        @Suppress("UNUSED_PARAMETER")
        private fun nativeCreateFrameCryptor(factory: Long, target: Long, keyProvider: Long) = FrameCryptor(Held().handle)
    }
}
