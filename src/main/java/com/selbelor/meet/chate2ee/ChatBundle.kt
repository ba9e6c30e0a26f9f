/*
 * Holds a signed device chat key bundle for one principal and device, parses it from wire form and
 * exposes it as a map. verify checks field shape and lifetime with shapeOK, has ChatCertCheck
 * validate the certificate and chain as of the creation time, then checks the signature over
 * signedBytes. Equality compares every field, with the key bytes compared by content.
 */
package com.selbelor.meet.chate2ee

import com.selbelor.meet.call.E2EECRL
import com.selbelor.meet.call.E2EECrypto
import java.security.cert.X509Certificate
import java.time.Instant

class ChatBundle(
    val principal: String,
    val device: String,
    val dck: ByteArray,
    val created: Long,
    val expires: Long,
    val serial: String,
    val cert: String,
    val chain: String,
    val sig: String
) {
    /**
     * Length-prefixed encoding of a fixed label and every field except cert, chain and sig, so the
     * signature covers the key, identity, lifetime and serial.
     */
    fun signedBytes(): ByteArray =
        ChatE2EE.lp(listOf(ChatE2EE.s("lucid-meet-chat-dck-v1"), ChatE2EE.s(principal), ChatE2EE.s(device), dck,
            ChatE2EE.u64(created), ChatE2EE.u64(expires), ChatE2EE.s(serial)))

    val ref: ChatE2EE.DeviceRef get() = ChatE2EE.DeviceRef(principal, device)

    val dict: Map<String, Any> get() = mapOf(
        "principal" to principal, "device" to device, "dck" to ChatE2EE.b64(dck),
        "created" to created, "expires" to expires, "serial" to serial,
        "cert" to cert, "chain" to chain, "sig" to sig)

    /**
     * Rejects a creation time more than 600 seconds ahead of now, an expiry not after creation, a
     * lifetime above maxLifetime, or an expired bundle; now is clamped to at least zero.
     */
    fun shapeOK(now: Instant): Boolean {
        val n = maxOf(0L, now.epochSecond)
        return ChatE2EE.validPrincipal(principal) && ChatE2EE.isHex(device, 8) &&
            dck.size == 97 && P384.isValidPoint(dck) &&
            created <= n + 600L && expires > created &&
            (expires - created) <= maxLifetime && n < expires && serial.isNotEmpty()
    }

    /**
     * Returns the signer only when the certificate is valid at the creation time, is not revoked
     * as of now, and its serial and device ID match this bundle.
     */
    fun verify(now: Instant, ca: X509Certificate, intermediates: List<X509Certificate>,
               crls: List<E2EECRL>? = null, requireCRL: Boolean? = null): ChatCertCheck.Signer? {
        val signed = Instant.ofEpochSecond(created)
        if (!shapeOK(now)) return null
        // Passing the creation time as both signing and observed time makes the ten-minute skew
        // check in ChatCertCheck pass trivially.
        val signer = ChatCertCheck.check(cert, chain, principal, signed, signed, ca, intermediates,
            crls = crls, requireCRL = requireCRL, now = now, revokedAsOf = now)
        if (signer != null && signer.serialHex == serial &&
            ChatCertCheck.deviceID(signer.info) == device &&
            E2EECrypto.verify(sig, signedBytes(), signer.cert)) return signer
        return null
    }

    override fun equals(other: Any?) =
        other is ChatBundle && other.principal == principal && other.device == device &&
            other.dck.contentEquals(dck) && other.created == created && other.expires == expires &&
            other.serial == serial && other.cert == cert && other.chain == chain &&
            other.sig == sig

    override fun hashCode() = listOf(principal, device, created, expires, serial, sig).hashCode() * 31 + dck.contentHashCode()

    companion object {
        // 35 days in seconds, which is 3,024,000; renewAfter is 30 days.
        const val maxLifetime = 86_400L * 35
        const val renewAfter = 86_400.0 * 30

        // Only chain may be absent, in which case it defaults to empty; any other missing or
        // malformed field yields null.
        fun from(value: Any?): ChatBundle? {
            val d = ChatWire.dict(value) ?: return null
            return ChatBundle(
                ChatWire.text(d["principal"]) ?: return null,
                ChatWire.text(d["device"]) ?: return null,
                ChatE2EE.unb64(ChatWire.text(d["dck"]) ?: return null) ?: return null,
                ChatWire.uint(d["created"]) ?: return null,
                ChatWire.uint(d["expires"]) ?: return null,
                ChatWire.text(d["serial"]) ?: return null,
                ChatWire.text(d["cert"]) ?: return null,
                ChatWire.text(d["chain"]) ?: "",
                ChatWire.text(d["sig"]) ?: return null)
        }

        // ms is in milliseconds while created and expires are in seconds; for example, created
        // 1000 accepts ms from 400,000 up to but not including expires times 1000.
        fun validAt(ms: Long, created: Long, expires: Long): Boolean {
            return ms + 600_000L >= created * 1000L && ms < expires * 1000L
        }
    }
}
