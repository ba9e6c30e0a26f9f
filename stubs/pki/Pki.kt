/*
 * Certificate work shared by the stand-ins under stubs/: EC P-256 keys,
 * certificate authorities, certificates issued by them, and certificate requests read and
 * checked, built from BouncyCastle's ASN.1 classes (bcprov) and the JDK's signatures.
 * Not part of the app.
 */
package stubs

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Date
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.Attribute
import org.bouncycastle.asn1.pkcs.CertificationRequest
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.ExtensionsGenerator
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers

/**
 * Makes EC keys and certificates with BouncyCastle's ASN.1 classes and the JDK's SHA256withECDSA,
 * sharing one SecureRandom for keys, serials and random hex. authority() and callers of leaf()
 * both end in issue(): it builds a to-be-signed certificate with a serial from 1 to 2^63 and
 * validity starting an hour back, signs its DER with the issuer's key, then parses the result
 * through the JDK's X.509 factory. A CA's key pair from ecKeyPair() signs its own certificate and
 * the leaves it issues. Request reads a PKCS#10 request, checks its signature against its own key,
 * and collects the subjectAltName entries from its extension-request attributes.
 */
object Pki {
    private val random = SecureRandom()

    /** A software EC key pair, from the first provider that is not the keystore stand-in. */
    fun ecKeyPair(spec: AlgorithmParameterSpec = ECGenParameterSpec("secp256r1")): KeyPair =
        KeyPairGenerator.getInstance("EC", Security.getProviders("KeyPairGenerator.EC").first { it.name != "AndroidKeyStore" })
            .apply { initialize(spec) }.generateKeyPair()

    /** A self-signed certificate authority named [name]. */
    fun authority(name: String, key: KeyPair): X509Certificate {
        val ext = ExtensionsGenerator()
        ext.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
        ext.addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
        return issue(X500Name(name), key.public, X500Name(name), key.private, ext.generate(), 3650)
    }

    /** Extensions of an end-entity certificate: its [names], for a client or a server. */
    fun leaf(names: List<GeneralName>, server: Boolean = false): Extensions {
        val ext = ExtensionsGenerator()
        ext.addExtension(Extension.basicConstraints, true, BasicConstraints(false))
        ext.addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.digitalSignature))
        ext.addExtension(Extension.extendedKeyUsage, false,
            ExtendedKeyUsage(if (server) KeyPurposeId.id_kp_serverAuth else KeyPurposeId.id_kp_clientAuth))
        if (names.isNotEmpty()) ext.addExtension(Extension.subjectAlternativeName, false, GeneralNames(names.toTypedArray()))
        return ext.generate()
    }

    /** A certificate for [publicKey] named [subject], signed by [issuerKey] in [issuer]'s name. */
    fun issue(subject: X500Name, publicKey: PublicKey, issuer: X500Name, issuerKey: PrivateKey,
              extensions: Extensions, days: Long = 365): X509Certificate {
        val alg = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
        val now = System.currentTimeMillis()
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(BigInteger(63, random).add(BigInteger.ONE)))
            setSignature(alg)
            setIssuer(issuer)
            setSubject(subject)
            setStartDate(Time(Date(now - 3_600_000)))
            setEndDate(Time(Date(now + days * 86_400_000)))
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(publicKey.encoded))
            setExtensions(extensions)
        }.generateTBSCertificate()
        val v = ASN1EncodableVector()
        v.add(tbs); v.add(alg); v.add(DERBitString(sign(issuerKey, tbs.getEncoded(ASN1Encoding.DER))))
        return certificate(DERSequence(v).getEncoded(ASN1Encoding.DER))
    }

    fun certificate(der: ByteArray): X509Certificate =
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate

    fun sign(key: PrivateKey, data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run { initSign(key); update(data); sign() }

    fun verify(key: PublicKey, data: ByteArray, signature: ByteArray): Boolean = try {
        Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(data); verify(signature) }
    } catch (e: Exception) { false }

    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)
    fun hex(data: ByteArray): String = data.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    fun unhex(s: String): ByteArray? =
        if (s.length % 2 != 0 || s.any { it !in "0123456789abcdef" }) null
        else ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    fun randomHex(bytes: Int): String = hex(ByteArray(bytes).also(random::nextBytes))

    fun pem(cert: X509Certificate): String =
        "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(cert.encoded) +
            "\n-----END CERTIFICATE-----\n"

    /** The DER inside the first [label] block of [pem], or null. */
    fun unpem(pem: String, label: String): ByteArray? {
        val body = pem.substringAfter("-----BEGIN $label-----", "").substringBefore("-----END $label-----", "")
        return if (body.isBlank()) null else try { Base64.getMimeDecoder().decode(body) } catch (e: Exception) { null }
    }

    /** The check code of a key as a phone shows it: the first 16 hex digits of the SHA-256 of
     *  its SubjectPublicKeyInfo, uppercase, in groups of four. */
    fun checkCode(spki: ByteArray): String = hex(sha256(spki)).uppercase().take(16).chunked(4).joinToString(" ")

    /** The e-mail and URI names a certificate carries. */
    fun names(cert: X509Certificate, type: Int): List<String> =
        cert.subjectAlternativeNames.orEmpty().filter { it[0] == type }.map { it[1] as String }

    /** A PKCS#10 request, read and its signature checked against its own key. */
    class Request(val der: ByteArray) {
        private val req = CertificationRequest.getInstance(der)
        val subject: X500Name = req.certificationRequestInfo.subject
        val spki: ByteArray = req.certificationRequestInfo.subjectPublicKeyInfo.encoded
        val publicKey: PublicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
        val valid: Boolean = verify(publicKey, req.certificationRequestInfo.getEncoded(ASN1Encoding.DER), req.signature.octets)
        /** The subjectAltName entries it asks for. */
        val names: List<GeneralName> = req.certificationRequestInfo.attributes?.toArray().orEmpty()
            .map { Attribute.getInstance(it) }
            .filter { it.attrType == PKCSObjectIdentifiers.pkcs_9_at_extensionRequest }
            .flatMap { a -> a.attrValues.toArray().map { Extensions.getInstance(it) } }
            .mapNotNull { GeneralNames.fromExtensions(it, Extension.subjectAlternativeName) }
            .flatMap { it.names.toList() }
        val email: String get() = names.firstOrNull { it.tagNo == GeneralName.rfc822Name }?.name?.toString().orEmpty()
        val commonName: String get() = subject.rdNs.firstOrNull { it.first.type == org.bouncycastle.asn1.x500.style.BCStyle.CN }
            ?.first?.value?.toString().orEmpty()
        val sha256Hex: String get() = hex(sha256(der))
    }
}
