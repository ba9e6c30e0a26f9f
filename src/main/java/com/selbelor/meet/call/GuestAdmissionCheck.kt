package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.ChatWire
import com.selbelor.meet.core.dict
import com.selbelor.meet.core.str
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate
import java.time.Instant

object GuestAdmissionCheck {
    /** An admitting peer: its cert, its principal and its display name. */
    class Admitter(val cert: X509Certificate, val principal: String, val name: String)

    /**
     * The standing of a guest [row]: none unless its admission note is signed by a
     * person admitter for this room, stay and key and has not expired; verified when
     * the row's verification also checks out, else vouched by the admitter's name.
     */
    @Throws(CertificateEncodingException::class)
    fun standing(
        row: Map<String, Any?>,
        room: String,
        stay: String,
        // resolves an admitter's peer to its cert and display name
        admitter: (peer: String) -> Admitter?,
        ca: X509Certificate,
        intermediates: List<X509Certificate>,
        crls: List<E2EECRL>? = null,
        requireCRL: Boolean? = null,
        now: Instant = Instant.now(),
    ): GuestStanding {
        /**
         * Lowercased here and in the signed bytes, so the admitter must have signed the lowercased
         * principal.
         */
        val princ = (row.str("principal") ?: "").lowercase()
        if (!ChatE2EE.isGuestPrincipal(princ)) return GuestStanding.none
        val note = row.dict("admission") ?: return GuestStanding.none
        val epk = unbase64(row.str("key")) ?: return GuestStanding.none
        val helperPeer = note.str("peer") ?: return GuestStanding.none
        val by = note.str("by") ?: return GuestStanding.none
        val ts = ChatWire.uint(note["ts"]) ?: return GuestStanding.none
        val sig = note.str("sig") ?: return GuestStanding.none
        val helper = admitter(helperPeer) ?: return GuestStanding.none
        if (helper.principal != by.lowercase()) return GuestStanding.none
        /**
         * The admitter's cert comes from the resolver, not from the note's cert field.
         */
        val helperUris = E2EECertProfile.from(helper.cert.encoded)?.uris ?: return GuestStanding.none
        if (!GuestAdmission.personAdmitter(helperUris)) return GuestStanding.none
        /**
         * The note's expires takes precedence over the row's. With neither, expires is 0, and the
         * next line always rejects, since now is at least 0.
         */
        val expires = ChatWire.uint(note["expires"]) ?: ChatWire.uint(row["expires"]) ?: 0L
        /**
         * A time before the epoch is clamped to 0.
         */
        if (maxOf(0L, now.epochSecond) >= expires) return GuestStanding.none
        val keyHash = WebAccess.keySHA256(epk)
        val verifiedField = row.dict("verified")
        /**
         * The name, key hash and verification hash are rebuilt from the row, so any change to them
         * fails the signature.
         */
        val body = GuestAdmission.bytes(
            room, stay, helperPeer, princ, row.str("name") ?: "",
            keyHash, WebAccess.verifiedSHA256(verifiedField), expires, ts,
        )
        if (!E2EECrypto.verify(sig, body, helper.cert)) return GuestStanding.none

        // Without a display name, the admitter is shown by the principal its note names.
        val helperName = helper.name.ifEmpty { by }
        // A verification that does not check out leaves the guest vouched only.
        val verified = GuestVerified.from(verifiedField)
        /**
         * ts is in milliseconds and the check takes seconds, e.g. 1500000 becomes 1500.
         */
        return if (verified != null &&
            verified.check(room, keyHash, ts / 1000L, ca, intermediates, crls, requireCRL, now)
        ) {
            GuestStanding.verified(verified.email, verified.idpLabel, verified.method, helperName)
        } else {
            GuestStanding.vouched(helperName)
        }
    }
}
