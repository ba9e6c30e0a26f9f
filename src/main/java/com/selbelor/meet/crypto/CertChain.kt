package com.selbelor.meet.crypto

import com.selbelor.meet.core.MeetError
import java.io.ByteArrayInputStream
import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate

/** Certificate parsing and chain verification against a CA, optionally through intermediates. */
object CertChain {
    /**
     * This is a getter, so every access gets a fresh CertificateFactory.
     */
    private val factory: CertificateFactory
        get() = CertificateFactory.getInstance("X.509")

    /** True if [leaf] chains to [ca] via zero or more [intermediates] (PKIX validation, revocation off). */
    fun verify(leaf: X509Certificate, ca: X509Certificate, intermediates: List<X509Certificate> = emptyList()): Boolean {
        // PKIX needs an ordered path, so the path is built first. If no path exists, this returns
        // false without running validation.
        val path = path(leaf, ca, intermediates) ?: return false
        return try {
            // Revocation checking is off, so a revoked certificate still validates.
            val params = PKIXParameters(setOf(TrustAnchor(ca, null))).apply { isRevocationEnabled = false }
            // The path runs leaf first and stops below the CA. The CA is supplied only as the
            // trust anchor.
            CertPathValidator.getInstance("PKIX").validate(factory.generateCertPath(path), params)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** The cert path from [leaf] up to the certificate signed by [ca], or null. */
    private fun path(leaf: X509Certificate, ca: X509Certificate, intermediates: List<X509Certificate>): List<X509Certificate>? {
        val chain = mutableListOf(leaf)
        val remaining = intermediates.toMutableList()
        var current = leaf
        // Each intermediate is removed once used. The loop therefore runs at most
        // intermediates.size times, even if the offered certificates form a cycle.
        while (!signedBy(current, ca)) {
            val parent = remaining.firstOrNull { it.subjectX500Principal == current.issuerX500Principal && signedBy(current, it) } ?: return null
            current = parent
            remaining.remove(parent)
            chain.add(current)
        }
        return chain
    }

    private fun signedBy(cert: X509Certificate, issuer: X509Certificate): Boolean = try {
        // A name mismatch returns false before any signature check. verify throws on a bad
        // signature, which also yields false.
        cert.issuerX500Principal == issuer.subjectX500Principal && run { cert.verify(issuer.publicKey); true }
    } catch (_: Exception) {
        false
    }

    fun certificate(der: ByteArray): X509Certificate? = try {
        factory.generateCertificate(ByteArrayInputStream(der)) as? X509Certificate
    } catch (_: Exception) {
        null
    }

    fun certificate(pem: String): X509Certificate? = PEM.decodeAll(pem, "CERTIFICATE").firstOrNull()?.let { certificate(it) }

    fun certificates(pem: String): List<X509Certificate> = PEM.decodeAll(pem, "CERTIFICATE").mapNotNull { certificate(it) }

    /** The first certificate in [offeredPEM] if it has the same public key and subject as [stored],
     *  otherwise [stored]. */
    fun adoptedRoot(stored: X509Certificate, offeredPEM: String?): X509Certificate {
        // A null, empty or unparsable offer keeps [stored].
        val chain = certificate(offeredPEM ?: "") ?: return stored
        // This compares encoded public keys and subjects. A reissued root with the same key and
        // name therefore replaces the stored one.
        return if (chain.publicKey.encoded.contentEquals(stored.publicKey.encoded) &&
                   chain.subjectX500Principal == stored.subjectX500Principal) chain else stored
    }

    fun pem(cert: X509Certificate): String = PEM.encode(cert.encoded, "CERTIFICATE")

    /** Null when [leaf] verifies directly against [ca]; otherwise the PEM of the certificates in
     *  [chainPEM] that link [leaf] to [ca]. Throws when no such chain is offered. */
    fun checkedChainPEM(leaf: X509Certificate, ca: X509Certificate, chainPEM: String?): String? {
        if (verify(leaf, ca)) return null
        val chain = certificates(chainPEM ?: "")
        if (chain.isEmpty() || !verify(leaf, ca, chain)) {
            throw MeetError.Message("The signed certificate is not from our Meet CA.")
        }
        // Every parsed certificate is re-encoded in offered order. PEM blocks that failed to parse
        // are dropped.
        return chain.joinToString("") { PEM.encode(it.encoded, "CERTIFICATE") }
    }
}
