/*
 * Issues real P-256 X.509 certificates for tests. It builds the to-be-signed part with Bouncy
 * Castle, signs it with SHA256withECDSA using the issuer's key, or the subject's own key when
 * there is no issuer, and parses the result back through CertChain.certificate. Each call takes
 * the next serial from one counter shared by the whole process.
 */
package com.selbelor.meet.crypto

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers

/** Real P-256 certificates for tests: a key pair with the certificate issued to it. */
class Issued(val keys: KeyPair, val cert: X509Certificate)

object TestCerts {
    /**
     * Counting up for the whole process keeps each certificate's serial distinct across tests.
     */
    private var serial = 1L

    fun keys(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** A certificate for [name], signed by [by] (self-signed when null); a CA when [ca]. */
    fun issue(name: String, by: Issued? = null, ca: Boolean = true, keys: KeyPair = keys()): Issued {
        val alg = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
        val now = System.currentTimeMillis()
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(BigInteger.valueOf(serial++)))
            setSignature(alg)
            // The issuer name is copied from the issuer's encoded subject, so it matches byte for
            // byte; a self-signed certificate names itself.
            setIssuer(by?.let { X500Name.getInstance(it.cert.subjectX500Principal.encoded) } ?: X500Name(name))
            setSubject(X500Name(name))
            // The validity runs from an hour before now to a day after, so a certificate is valid
            // as soon as it is made.
            setStartDate(Time(Date(now - 3_600_000)))
            setEndDate(Time(Date(now + 86_400_000)))
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.public.encoded))
            // Basic constraints are critical and mark a CA only when ca is true; a leaf gets no
            // extensions at all.
            if (ca) setExtensions(Extensions(Extension(Extension.basicConstraints, true, BasicConstraints(true).encoded)))
        }.generateTBSCertificate()
        val sig = Signature.getInstance("SHA256withECDSA").run {
            initSign(by?.keys?.private ?: keys.private); update(tbs.encoded); sign()
        }
        // The certificate is the sequence of the to-be-signed part, the algorithm and the
        // signature bits. The !! throws if CertChain cannot parse it.
        return Issued(keys, CertChain.certificate(DERSequence(arrayOf(tbs, alg, DERBitString(sig))).encoded)!!)
    }
}
