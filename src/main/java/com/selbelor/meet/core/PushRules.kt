package com.selbelor.meet.core

import com.selbelor.meet.notify.PushSeal
import java.util.Base64

// PushRules holds the pure rules behind push notifications.
object PushRules {
    const val organizationOn = "Your organization turned this on"
    const val notAvailable = "Not available on this relay"
    const val settingTitle = "Notifications when Lucid is closed"

    /** Setting caption for whether the relay offers push. */
    fun settingWords(relayPush: Boolean): String =
        if (relayPush) organizationOn else notAvailable

    /** Relay-advertised push support from the hello frame. */
    fun relayOffersPush(hello: Map<String, Any?>): Boolean =
        hello["push"] == true

    /** A push token is 1 to 4096 printable ASCII characters without spaces. */
    fun validToken(token: String): Boolean =
        token.length in 1..4096 && token.all { it.code in 0x21..0x7E }

    fun threadID(key: ByteArray, conv: String): String =
        PushSeal.threadID(key, conv)

    /** The conversation whose thread ID matches c, or null. */
    fun match(c: String, key: ByteArray, convs: List<String>): String? {
        // Only lowercase thread IDs can match, since c is lowercased first.
        val t = c.lowercase()
        // The first matching conversation wins; an empty list gives null.
        return convs.firstOrNull { threadID(key, it) == t }
    }

    /** 32-byte key from the relay's answer, or null. */
    fun key(answer: Map<String, Any?>): ByteArray? {
        val s = answer["key"] as? String ?: return null
        return try {
            val b = Base64.getDecoder().decode(s)
            // A decode of any other length is rejected, not padded or truncated.
            if (b.size == 32) b else null
        } catch (_: IllegalArgumentException) {
            // Malformed Base64 yields null instead of throwing to the caller.
            null
        }
    }

    /** The registration body; seal is sent Base64-encoded. */
    fun registerBody(session: String, token: String, seal: ByteArray, sk: String): Map<String, Any> =
        mapOf(
            "session" to session,
            "token" to token,
            "platform" to platform,
            "seal" to Base64.getEncoder().encodeToString(seal),
            "sk" to sk,
            "phone" to true,
        )

    /** Joins a registration body's token, platform and sk fields. */
    fun registrationKey(body: Map<String, Any?>): String =
        listOf("token", "platform", "sk").joinToString("|") { body[it] as? String ?: "" }

    /**
     * Sent as the platform field, so it also becomes part of registrationKey.
     */
    const val platform = "android"
}
