/*
 * Message carries plain text, while Keychain puts the what label in front of its text, which
 * defaults to the numeric status.
 */
package com.selbelor.meet.crypto

sealed class MeetCryptoError(override val message: String) : Exception(message) {
    class Message(text: String) : MeetCryptoError(text)
    class Keychain(
        val status: Int,
        val what: String,
        text: String = "error $status",
    ) : MeetCryptoError("$what: $text")
}
