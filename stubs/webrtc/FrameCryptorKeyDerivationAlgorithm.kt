/*
 * Stands in for livekit.org.webrtc.FrameCryptorKeyDerivationAlgorithm of WebRTC 144, for the tests
 * (not part of the app): the served WebRTC (125) has no such enum, while LiveKit 2.26.0 names it
 * for its default E2EE options and passes it to FrameCryptorFactory when a BaseKeyProvider is made.
 */
package livekit.org.webrtc

/** How a frame key is derived from key material; [value] is the number the native side takes. */
enum class FrameCryptorKeyDerivationAlgorithm(val value: Int) {
    PBKDF2(0),
    HKDF(1),
}
