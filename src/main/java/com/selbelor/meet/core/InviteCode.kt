package com.selbelor.meet.core

import com.selbelor.meet.chate2ee.ChatE2EE
import java.util.Base64

/**
 * The compact, pasteable form of an invite: "LMJ1:" and the invite's JSON bytes in unpadded
 * base64url. Whitespace inside a code (a line break from a mail client) is ignored.
 */
object InviteCode {
    const val prefix = "LMJ1:"

    private fun isCodeChar(c: Char): Boolean =
        c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '-' || c == '_'

    /** True when the whole of [text], trimmed, is one code. */
    fun looksLikeCode(text: String): Boolean {
        val t = trimSpaces(text)
        if (!t.startsWith(prefix)) return false
        val body = t.substring(prefix.length)
        return body.any(::isCodeChar) && body.all { isCodeChar(it) || it.isWhitespace() }
    }

    /** The invite bytes in a code. */
    @Throws(MeetError.Message::class)
    fun decode(code: String): ByteArray {
        val body = trimSpaces(code).removePrefix(prefix).filterNot { it.isWhitespace() }
        return try {
            Base64.getUrlDecoder().decode(body)
        } catch (e: IllegalArgumentException) {
            throw MeetError.Message("This is not a Lucid Meet invite.")
        }
    }

    /** The code for invite bytes. */
    fun encode(data: ByteArray): String =
        prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(data)

    /** The check code for a device key, from its SubjectPublicKeyInfo: the first 16 hex digits
     *  of its SHA-256, uppercase, in groups of four ("AB12 CD34 EF56 7890"). */
    fun checkCode(spki: ByteArray): String {
        val digest = ChatE2EE.hex(ChatE2EE.sha256(spki)).uppercase()
        return (0 until 16 step 4).joinToString(" ") { digest.substring(it, it + 4) }
    }
}
