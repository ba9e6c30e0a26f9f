package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.CJSON
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.core.JSONSerialization
import com.selbelor.meet.core.PhoneHello
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale

/** Helpers and constants for web and guest access to a call: key hashes,
 * signature checks, guest identifiers and canonical JSON digests. */
object WebAccess {
    const val captionV3Domain = "lucid-meet-e2ee-caption-v3"
    const val captionV3Prefix = "lme3:"
    const val captionerURI = "urn:lucid-meet:captioner"
    const val guestAdmitDomain = "lucid-meet-guest-admit-v2"
    const val guestDCKDomain = "lucid-meet-chat-guest-dck-v1"
    const val guestVerifyDomain = "lucid-meet-guest-verify-v1"
    const val needsNewestApp = "this call needs the newest Lucid app; update Lucid to join it"
    const val webKindURI = "urn:lucid-meet:device-kind:web"

    /** Capabilities advertised when joining a call. */
    val joinCaps = listOf("guest_admit", "self_captions", "peer_identity") + PhoneHello.caps

    /**
     * Standard Base64 mapped to the URL-safe alphabet with padding removed; a 32-byte digest gives
     * 43 characters.
     */
    fun b64url(data: ByteArray): String =
        Base64.getEncoder().encodeToString(data).replace('+', '-').replace('/', '_').replace("=", "")

    /** SHA-256 over a public key's SPKI bytes, base64url without padding. */
    fun keySHA256(spki: ByteArray): String = b64url(sha256(spki))

    /** Constant-time equality of the strings' UTF-8 bytes. */
    fun same(a: String, b: String): Boolean {
        val x = a.encodeToByteArray()
        val y = b.encodeToByteArray()
        // Only a length mismatch exits early; content is compared without branching on bytes.
        if (x.size != y.size) return false
        var diff = 0
        // ORing every XOR keeps any differing byte in `diff`, so the loop always scans the full
        // length.
        for (i in x.indices) diff = diff or (x[i].toInt() xor y[i].toInt())
        return diff == 0
    }

    /** Verifies a base64 SHA256withECDSA signature over [data] with a 256-bit EC key
     * given as SPKI bytes; false on any failure. */
    fun verifyGIK(spki: ByteArray, sig: String, data: ByteArray): Boolean = try {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki)) as ECPublicKey
        val params = key.params
        val der = unbase64(sig)
        // A null or malformed signature and any curve whose field is not 256 bits yield false
        // without verifying.
        if (der != null && params.curve.field.fieldSize == 256) {
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(key)
            verifier.update(data)
            verifier.verify(der)
        } else {
            false
        }
    } catch (_: Exception) {
        false
    }

    /** Guest serial: "f" followed by the hex SHA-256 of the SPKI bytes. */
    fun guestSerial(spki: ByteArray): String = "f" + ChatE2EE.hex(sha256(spki))

    /** The identifier inside a lowercase guest principal, else "". */
    fun guestID(principal: String): String {
        // A principal that is not already lowercase yields "" rather than being normalized.
        if (ChatE2EE.isGuestPrincipal(principal) && principal == principal.lowercase(Locale.ROOT)) {
            return principal.drop(6).dropLast(14)
        }
        return ""
    }

    /** Canonical JSON bytes for a map or list value, else null. */
    fun canonical(value: Any?): ByteArray? {
        // Scalars and null are rejected before serialization is attempted.
        if (value !is Map<*, *> && value !is List<*>) return null
        return try {
            CJSON.parse(JSONSerialization.data(value)).encoded()
        } catch (_: Exception) {
            null
        }
    }

    /** base64url SHA-256 of the canonical form of [verified], or "" when it is
     * absent or cannot be canonicalized. */
    fun verifiedSHA256(verified: Map<String, Any?>?): String {
        // An absent map and one that fails canonicalization both give "", so callers cannot tell
        // them apart.
        val canonical = verified?.let { canonical(it) } ?: return ""
        return b64url(sha256(canonical))
    }
}
