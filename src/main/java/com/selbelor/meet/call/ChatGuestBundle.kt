package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.ChatBundle
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.ChatWire
import com.selbelor.meet.chate2ee.P384
import com.selbelor.meet.core.str
import java.time.Instant
import kotlin.math.max

/** A guest's key bundle, signed over its DCK with the guest identity key `key`. */
class ChatGuestBundle private constructor(
    val principal: String,
    val device: String,
    val dck: ByteArray,
    val created: Long,
    val expires: Long,
    val key: ByteArray,
    val sig: String,
) {
    companion object {
        /** Parse a bundle from a decoded map value; null if any field is missing or malformed. */
        fun from(value: Any?): ChatGuestBundle? {
            val m = value as? Map<String, Any?> ?: return null
            val principal = str(m, "principal") ?: return null
            val device = str(m, "device") ?: return null
            val dck = unbase64(str(m, "dck")) ?: return null
            val created = ChatWire.uint(m["created"]) ?: return null
            val expires = ChatWire.uint(m["expires"]) ?: return null
            val key = unbase64(str(m, "key")) ?: return null
            val sig = str(m, "sig") ?: return null
            return ChatGuestBundle(principal, device, dck, created, expires, key, sig)
        }
    }

    /**
     * Recomputed on every access; signedBytes covers this digest instead of the raw key.
     */
    val keySHA256: String
        get() = WebAccess.keySHA256(key)

    /** The per-guest serial derived from `key`. */
    val serial: String
        get() = WebAccess.guestSerial(key)

    /** The length-prefixed signing input covered by [sig]. */
    val signedBytes: ByteArray
        get() = ChatE2EE.lp(listOf(
            ChatE2EE.s("lucid-meet-chat-guest-dck-v1"),
            ChatE2EE.s(principal),
            ChatE2EE.s(device),
            dck,
            ChatE2EE.u64(created),
            ChatE2EE.u64(expires),
            ChatE2EE.s(keySHA256),
        ))

    /**
     * Verify structurally (guest principal matching the device, a valid 97-byte P-384 point,
     * creation time at most 600 s in the future, not yet expired) plus the signature.
     */
    fun verify(now: Instant = Instant.now()): Boolean {
        // Clamps pre-epoch clocks to 0 so the comparisons below work on non-negative seconds.
        val nowSec = max(0L, now.epochSecond)
        // An empty guestID is rejected first, so an empty device can never match it.
        if (WebAccess.guestID(principal).isEmpty() || WebAccess.guestID(principal) != device
            || dck.size != 97 || !P384.isValidPoint(dck)
        ) return false
        // Allows clock skew: with now = 1000, created = 1600 passes but 1601 fails.
        if (created > nowSec + 600L) return false
        // Needs a non-empty validity window and now strictly before expires, so at now == expires
        // the bundle is rejected.
        if (!(expires > created && nowSec < expires)) return false
        return WebAccess.verifyGIK(key, sig, signedBytes)
    }

    val asBundle: ChatBundle
        get() = ChatBundle(principal, device, dck, created, expires, serial, "", "", sig)

    /** Whether a message from this guest principal/device/serial is covered by this bundle. */
    fun signs(fromP: String, fromD: String, sr: String): Boolean =
        ChatE2EE.isGuestPrincipal(fromP) && fromP == principal && fromD == device && sr == serial

    /**
     * Byte arrays are compared by content, not by reference.
     */
    override fun equals(other: Any?): Boolean = other is ChatGuestBundle &&
        principal == other.principal && device == other.device && dck.contentEquals(other.dck) &&
        created == other.created && expires == other.expires && key.contentEquals(other.key) &&
        sig == other.sig

    /**
     * Hashing only sig stays consistent with equals, because equal bundles always share sig.
     */
    override fun hashCode(): Int = sig.hashCode()
}
