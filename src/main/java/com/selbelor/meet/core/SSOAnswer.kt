package com.selbelor.meet.core

import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.CertInfo
import com.selbelor.meet.crypto.PEM
import java.security.cert.X509Certificate

/** Phone-side trust checks for an SSO certificate answer before it is accepted:
 *  1. The certificate chains to the phone's own trusted root;
 *  2. The certificate names this phone's exact public key. */
object SSOAnswer {
    const val noChain = "That certificate does not chain to this phone's root."
    const val notOurKey = "That certificate is not for this phone's key."
    const val notOurRoot = "That answer is not from the certificate server this phone was set up for."

    /** Checks the certificate (PEM) against the CA chain (PEM), the expected root's SHA-256
     *  fingerprint and the phone's public key (SPKI). */
    fun check(certPEM: String, chainPEM: String, caSHA256: String, spki: ByteArray): Checked {
        val cert = CertChain.certificate(certPEM)
        // A certificate that parses but that CertInfo cannot read is reported as not a
        // certificate, not as its own error.
        val cis = cert?.let { try { CertInfo(it) } catch (e: Exception) { null } }
        if (cert == null || cis == null) throw MeetError.Message("The answer is not a certificate.")
        val chainCerts = PEM.decodeAll(chainPEM, "CERTIFICATE")
        // The root is the first supplied cert whose DER hashes to the expected fingerprint, which
        // is lowercased before comparing.
        val rootDer = chainCerts.firstOrNull { ChatE2EE.hex(ChatE2EE.sha256(it)) == caSHA256.lowercase() }
        val root = rootDer?.let { CertChain.certificate(it) }
        if (rootDer == null || root == null) {
            throw MeetError.Message("That answer is not from the certificate server this phone was set up for.")
        }
        // Trust chain: the non-root chain certs form the intermediates, verified up to the
        // root whose fingerprint matched.
        val host = chainCerts.filterNot { it.contentEquals(rootDer) }
            .mapNotNull { CertChain.certificate(it) }
        // Intermediates that failed to parse were dropped, so verification runs on the rest.
        if (!CertChain.verify(cert, root, host)) {
            throw MeetError.Message("That certificate does not chain to this phone's root.")
        }
        // Names our key: its subjectPublicKeyInfo is exactly the given SPKI.
        if (!cis.spki.contentEquals(spki)) {
            throw MeetError.Message("That certificate is not for this phone's key.")
        }
        // Built from the re-encoded intermediates, not the caller's text, so the root and
        // unparsable entries are left out.
        val chainPem = CertChain.checkedChainPEM(cert, root, host.joinToString("") { CertChain.pem(it) })
        return Checked(cert, root, chainPem)
    }

    class Checked(val cert: X509Certificate, val root: X509Certificate, val chainPEM: String?)
}
