/*
 * Decides whether a chat member certificate is acceptable and yields a Signer describing it. check
 * validates the principal and clock skew and parses the leaf. It then requires a chat-member
 * device profile whose kind matches the principal, builds and PKIX-validates a path to the given
 * CA, and consults CRLs through notRevoked.
 */
package com.selbelor.meet.chate2ee

import com.selbelor.meet.call.E2EECRL
import com.selbelor.meet.call.E2EECRLStore
import com.selbelor.meet.call.E2EECertProfile
import com.selbelor.meet.call.E2EECrypto
import com.selbelor.meet.call.E2EERevocation
import com.selbelor.meet.call.E2EESettings
import com.selbelor.meet.call.revocation
import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.CertInfo
import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Date
import kotlin.math.abs

object ChatCertCheck {
    class Signer(
        val cert: X509Certificate,
        val info: CertInfo,
        val serialHex: String,
        val kind: ChatMemberKind = ChatMemberKind.person,
        val org: String = ""
    )

    fun check(
        pem: String, chainPEM: String, principal: String, at: Instant, observed: Instant,
        ca: X509Certificate, intermediates: List<X509Certificate>,
        crls: List<E2EECRL>? = null, requireCRL: Boolean? = null, now: Instant = Instant.now(),
        revokedAsOf: Instant = at
    ): Signer? {
        /**
         * A null crls falls back to the shared store, and a null requireCRL falls back to the
         * global setting.
         */
        val crlList = crls ?: E2EECRLStore.shared.all()
        if (!ChatE2EE.validPrincipal(principal) || !withinBound(at, observed)) return null
        val leaf = CertChain.certificate(pem) ?: return null
        val info = try { CertInfo(leaf) } catch (e: Exception) { return null }
        if (info.isSeed || info.deviceID.startsWith("legacy-") || info.email != principal) return null
        val profile = E2EECertProfile.from(info.der) ?: return null
        val kind = profile.chatKind ?: return null
        if (!profile.isChatMemberDevice || kind != ChatMemberKind.of(principal)) return null
        /**
         * Intermediates from the caller and from the bundled chain PEM are pooled together when
         * building the path.
         */
        val path = validatedPath(leaf, ca, intermediates + CertChain.certificates(chainPEM), at) ?: return null
        if (!notRevoked(path, revokedAsOf, now, crlList, requireCRL ?: E2EESettings.requireCRL)) return null
        val org = if (kind == ChatMemberKind.person) "" else profile.orgs.firstOrNull() ?: ""
        return Signer(leaf, info, profile.serialHex, kind, org)
    }

    /**
     * True when the two times are at most 600,000 ms, ten minutes, apart in either direction.
     */
    fun withinBound(signed: Instant, observed: Instant) =
        abs(observed.toEpochMilli() - signed.toEpochMilli()) <= 600_000L

    fun chains(leaf: X509Certificate, ca: X509Certificate, intermediates: List<X509Certificate>, at: Instant) =
        validatedPath(leaf, ca, intermediates, at) != null

    fun validatedPath(
        leaf: X509Certificate, ca: X509Certificate, intermediates: List<X509Certificate>, at: Instant
    ): List<X509Certificate>? {
        val path = path(leaf, ca, intermediates) ?: return null
        // PKIX validation runs at time at with revocation off. Any failure, including an
        // unbuildable path, gives null, and on success the CA is appended to the returned list.
        return try {
            val trust = setOf(TrustAnchor(ca, null))
            val params = PKIXParameters(trust).apply {
                isRevocationEnabled = false  // Revocation is checked separately by notRevoked.
                date = Date.from(at)
            }
            val validator = CertificateFactory.getInstance("X.509")
            val certPath = validator.generateCertPath(path)
            CertPathValidator.getInstance("PKIX").validate(certPath, params)
            path + ca
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Walks upward from the leaf, taking the first pool certificate that signed the current one,
     * until the CA signed it. Each intermediate is removed once used, so the loop either ends or
     * returns null when none fits.
     */
    private fun path(leaf: X509Certificate, ca: X509Certificate, intermediates: List<X509Certificate>): List<X509Certificate>? {
        var current = leaf
        val path = mutableListOf(leaf)
        val pool = intermediates.toMutableList()
        while (!signedBy(current, ca)) {
            val issuer = pool.firstOrNull { signedBy(current, it) } ?: return null
            current = issuer
            pool.remove(issuer)
            path += issuer
        }
        return path
    }

    /**
     * Requires the certificate's issuer name to match the issuer's subject and its signature to
     * verify under the issuer's key; a thrown exception counts as not signed.
     */
    private fun signedBy(cert: X509Certificate, issuer: X509Certificate) = try {
        cert.issuerX500Principal == issuer.subjectX500Principal &&
            cert.run { verify(issuer.publicKey); true }
    } catch (e: Exception) { false }

    /**
     * An unknown revocation status is accepted only when requireCRL is false.
     */
    fun notRevoked(path: List<X509Certificate>, at: Instant, now: Instant, crls: List<E2EECRL>, requireCRL: Boolean) =
        when (E2EECrypto.revocation(path, now, crls, at)) {
            E2EERevocation.good -> true
            E2EERevocation.revoked -> false
            E2EERevocation.unknown -> !requireCRL
        }

    /**
     * Yields the device ID only when it is 16 characters long and not a legacy ID, otherwise an
     * empty string.
     */
    fun deviceID(info: CertInfo) =
        info.deviceID.takeIf { it.length == 16 && !it.startsWith("legacy-") }.orEmpty()
}
