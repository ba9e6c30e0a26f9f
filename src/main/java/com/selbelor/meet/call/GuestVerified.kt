package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.ChatCertCheck
import com.selbelor.meet.chate2ee.ChatWire
import com.selbelor.meet.core.str
import com.selbelor.meet.crypto.CertChain
import java.security.cert.X509Certificate
import java.time.Instant

/** A verified guest's identity record, as shipped in a signal.
 *  - sig = signature over length-framed fields.
 *  - [check]: matching (room, keySHA256), not expired, a LEAF cert carrying the SSO URI under [ca],
 *    10-minute validity, not revoked, valid signature. */
class GuestVerified private constructor(
    val room: String,
    val keySHA256: String,
    val email: String,
    val domain: String,
    val method: String,
    val idp: String,
    val idpLabel: String,
    val aal: String,
    val ocsp: String,
    val at: Long,
    val exp: Long,
    val cert: String, // leaf certificate
    val sig: String, // signature over signedBytes
    val raw: Map<String, Any?>,
) {
    /**
     * Identity is the signature plus the (room, key) binding. The hash uses only sig, which equal
     * objects share.
     */
    override fun equals(other: Any?): Boolean = other is GuestVerified &&
        sig == other.sig && keySHA256 == other.keySHA256 && room == other.room
    override fun hashCode(): Int = sig.hashCode()

    /**
     * The tag, version, field order and framing are all signed, so any change breaks existing
     * signatures. idpLabel and cert are not covered.
     */
    val signedBytes: ByteArray
        get() = E2EECrypto.lp(listOf(
            E2EECrypto.s("lucid-meet-guest-verify-v1"),
            E2EECrypto.s("1"), // version
            E2EECrypto.s(room),
            E2EECrypto.s(keySHA256),
            E2EECrypto.s(email),
            E2EECrypto.s(domain),
            E2EECrypto.s(method),
            E2EECrypto.s(idp),
            E2EECrypto.s(aal),
            E2EECrypto.s(ocsp),
            E2EECrypto.u64(at),
            E2EECrypto.u64(exp),
        ))

    /** SHA-256 of the raw signed map. */
    val sha256: String get() = WebAccess.verifiedSHA256(raw)

    /** Usable = matching (room, keySHA256), not expired at [after], LEAF cert under [ca] through
     *  [intermediates] at [now], carrying the SSO URI, 10-min validity, not revoked, valid signature. */
    fun check(
        room: String,
        keySHA256: String,
        after: Long,
        ca: X509Certificate,
        intermediates: List<X509Certificate>,
        crls: List<E2EECRL>? = null,
        requireCRL: Boolean? = null,
        now: Instant = Instant.now(),
    ): Boolean {
        if (this.room != room || !WebAccess.same(this.keySHA256, keySHA256)) return false
        // Strictly after: exp equal to `after` is rejected.
        if (exp <= after) return false
        // The window must be exactly 600 seconds, for example at=1000 and exp=1600. A shorter,
        // longer or negative span fails.
        if (exp - at != 600L) return false
        val leaf = CertChain.certificate(cert) ?: return false
        val prof = E2EECertProfile.from(leaf.encoded) ?: return false
        // A leaf, not a CA — a forged intermediate-as-leaf fails here.
        if (prof.isCA || "urn:lucid-meet:sso" !in prof.uris) return false
        // The chain is checked at `now`, independent of `after`.
        val path = ChatCertCheck.validatedPath(leaf, ca, intermediates, now) ?: return false
        // Revocation gate — a revoked leaf must not authenticate here.
        val list = crls ?: E2EECRLStore.shared.all()
        if (!ChatCertCheck.notRevoked(path, now, now, list, requireCRL ?: E2EESettings.requireCRL)) return false
        // The signature is checked last, against the leaf key that has already been validated.
        return E2EECrypto.verify(this.sig, signedBytes, leaf)
    }

    /**
     * Same rule as GuestStanding.strong.
     */
    val strong: Boolean get() = method == "sso_phr" || method == "piv"

    companion object {
        /** Parse a signal payload (shallow — required strings present, uints uints, version must be 1).
         *  No signature validation here. */
        fun from(value: Any?): GuestVerified? {
            val obj = value as? Map<String, Any?> ?: return null
            // A missing or non-1 version rejects the payload.
            if (ChatWire.uint(obj["v"]) != 1L) return null
            // Every field is required except idp_label, which defaults to empty. raw keeps the
            // whole map, extra keys included, for sha256.
            return GuestVerified(
                room = str(obj, "room") ?: return null,
                keySHA256 = str(obj, "key_sha256") ?: return null,
                email = str(obj, "email") ?: return null,
                domain = str(obj, "domain") ?: return null,
                method = str(obj, "method") ?: return null,
                idp = str(obj, "idp") ?: return null,
                idpLabel = str(obj, "idp_label") ?: "",
                aal = str(obj, "aal") ?: return null,
                ocsp = str(obj, "ocsp") ?: return null,
                at = ChatWire.uint(obj["at"]) ?: return null,
                exp = ChatWire.uint(obj["exp"]) ?: return null,
                cert = str(obj, "cert") ?: return null,
                sig = str(obj, "sig") ?: return null,
                raw = obj,
            )
        }
    }
}
