package com.selbelor.meet.crypto

import java.security.MessageDigest
import java.time.Instant
import java.util.Base64

/**
 * Proof of possession: the device key signs
 * `prefix` ‖ `op` ‖ SHA-256(subject) ‖ `ts`, `|`-separated.
 *
 * Operates on [SecKey] and raw bytes.
 */
object Proof {
    /** Domain separator prepended to every signing input. */
    const val prefix: String = "lucid-meet-proof/1|"

    /**
     * The `proof` + `ts` fields to spread onto a request body. `subjectSHA256` is
     * the hex SHA-256 of the subject; it is lowercased before signing.
     */
    fun fields(key: SecKey, op: String, subjectSHA256: String, now: Instant = Instant.now()): MutableMap<String, Any> {
        // Whole seconds; the same value is both signed and sent as `ts`, so a verifier can rebuild
        // the identical input.
        val ts = now.epochSecond
        // Lowercasing makes upper- and lowercase hex sign the same bytes; e.g. op "join", ts 42
        // gives "lucid-meet-proof/1|join|<hex>|42".
        val signingInput = "${prefix}$op|${subjectSHA256.lowercase()}|$ts".encodeToByteArray()
        // Mutable so chainFields can add a key after signing.
        return mutableMapOf<String, Any>(
            "proof" to Base64.getEncoder().encodeToString(DeviceKey.sign(key, signingInput)),
            "ts" to ts,
        )
    }

    fun fields(key: SecKey, op: String, subject: ByteArray): MutableMap<String, Any> =
        fields(key, op, sha256Hex(subject))

    /**
     * The `proof`, `ts`, and `chain` fields: `chain` is set to `1` and the subject
     * is the DER of the first certificate request in `csrPEM`.
     * Throws [MeetCryptoError.Message] if the PEM does not decode.
     */
    fun chainFields(identity: SecIdentity, op: String, csrPEM: String): Map<String, Any> {
        // Only the first request is used and any later ones are ignored; none found throws.
        val der = PEM.decodeAll(csrPEM, "CERTIFICATE REQUEST").firstOrNull()
            ?: throw MeetCryptoError.Message("The certificate request could not be read.")
        return fields(key(identity), op, der).apply {
            // Added after signing, so it is not part of the signed input.
            this["chain"] = 1
        }
    }

    /** The private key held by [identity]. */
    fun key(identity: SecIdentity): SecKey = identity.key

    /** Lowercase-hex SHA-256 of [data]. */
    fun sha256Hex(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
