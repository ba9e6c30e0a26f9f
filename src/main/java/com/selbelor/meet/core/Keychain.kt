package com.selbelor.meet.core

import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.CertInfo
import com.selbelor.meet.crypto.DeviceKey
import com.selbelor.meet.crypto.MeetCryptoError
import com.selbelor.meet.crypto.Proof
import com.selbelor.meet.crypto.SecIdentity
import com.selbelor.meet.crypto.SecKey
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.jce.spec.ECPrivateKeySpec
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.UnrecoverableKeyException
import java.security.cert.X509Certificate
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Device identities: client certificates and their private keys, kept in [SecureStore].
 *
 * A stored certificate is only returned as an identity together with a stored key whose
 * public point matches the certificate's.
 */
object Keychain {

    const val label = "Lucid Meet"

    /** A decoded .p12: the private key and its certificate. */
    class P12Identity(val key: PrivateKey, val certificate: X509Certificate)

    /**
     * Import a .p12 with [passphrase]. Returns the identity, the certificate itself, and the
     * file's other certificates (chain and every other certificate entry, without duplicates).
     * Nothing is stored here.
     */
    fun importP12(data: ByteArray, passphrase: String): Triple<P12Identity, X509Certificate, List<X509Certificate>> {
        /**
         * The provider instance is passed only to this call, so the PKCS12 store is read with
         * BouncyCastle whether or not it is registered globally.
         */
        val ks = KeyStore.getInstance("PKCS12", BouncyCastleProvider())
        try {
            ks.load(ByteArrayInputStream(data), passphrase.toCharArray())
        } catch (e: IOException) {
            // A wrong passphrase fails the file's integrity check at load: either caused by an
            // UnrecoverableKeyException or reported with a message about the mac or password.
            val causedByWrongKey = e.cause is UnrecoverableKeyException
            // Matching on the message is a heuristic; any other IOException is reported as an
            // unreadable file with its message.
            val looksLikeWrongKey = (e.message ?: "").contains("mac", true) ||
                (e.message ?: "").contains("password", true)
            if (causedByWrongKey || looksLikeWrongKey) throw MeetError.Message("The passphrase is wrong.")
            throw MeetError.Message("The certificate in this file could not be read (${e.message ?: "error"}).")
        } catch (e: Exception) {
            // Any other failure at load, such as a malformed file, gets the same unreadable-file
            // message.
            throw MeetError.Message("The certificate in this file could not be read (${e.message ?: "error"}).")
        }
        /**
         * Only the first key entry is used; any further key entries in the file are ignored.
         */
        val alias = ks.aliases().toList().firstOrNull { ks.isKeyEntry(it) }
            ?: throw MeetError.Message("The certificate in this file could not be read (no identity).")
        val key = try {
            // The key is read with the same passphrase as the store; a non-private key casts to
            // null and is reported as "no key".
            ks.getKey(alias, passphrase.toCharArray()) as? PrivateKey
        } catch (e: UnrecoverableKeyException) {
            // A wrong passphrase may also surface only when reading the key.
            throw MeetError.Message("The passphrase is wrong.")
        } ?: throw MeetError.Message("The certificate in this file could not be read (no key).")
        val certificate = ks.getCertificate(alias) as? X509Certificate
            ?: throw MeetError.Message("The file has no certificate.")
        val chain = mutableListOf<X509Certificate>()
        ks.getCertificateChain(alias)?.forEach { (it as? X509Certificate)?.let(chain::add) }
        // Also collect every certificate entry in the store, in case the chain read by alias is
        // incomplete. Dedup against the certificate and each other.
        for (a in ks.aliases().toList()) {
            (ks.getCertificate(a) as? X509Certificate)?.let { chain.add(it) }
        }
        /**
         * Drop the identity's own certificate by DER, then keep the first copy of each remaining
         * one in order. Example: chain [leaf, CA] plus entries [leaf, CA] gives [CA].
         */
        val rest = chain.filterNot { it.encoded.contentEquals(certificate.encoded) }
            .fold(mutableListOf<X509Certificate>()) { acc, c ->
                if (acc.none { it.encoded.contentEquals(c.encoded) }) acc.add(c)
                acc
            }
        return Triple(P12Identity(key, certificate), certificate, rest)
    }

    /**
     * The tag is the prefix plus the first 32 hex characters (128 bits) of the DER's SHA-256, so
     * the same certificate always maps to the same tag.
     */
    private fun tagFor(cert: X509Certificate) =
        "com.selbelor.LucidMeet.identity." + Proofs.sha256Hex(cert.encoded).take(32)

    /** Store [identity] as key plus certificate. */
    fun addIdentity(identity: P12Identity) {
        try {
            // The key is saved before the certificate; if the certificate save then fails, the key
            // stays stored.
            SecureStore.shared.importKey(tagFor(identity.certificate), identity.key, identity.certificate)
        } catch (e: Exception) {
            throw MeetCryptoError.Keychain(-1, "Saving the certificate", e.message ?: "error")
        }
        addCertificate(identity.certificate)
    }

    /**
     * Import an invite's seed: a client certificate and its P-256 private key. The key's public
     * point and the certificate's SPKI are checked against the certificate's public key before
     * the key is stored under the certificate's tag.
     */
    fun addSeed(certDER: ByteArray, pkcs8: ByteArray) {
        val cert = CertChain.certificate(certDER)
            ?: throw MeetError.Message("The invite's certificate could not be read.")
        val privateKey = p256PrivateKey(pkcs8)
            ?: throw MeetError.Message("The invite's key could not be read.")
        val info = try {
            CertInfo(cert)
        } catch (e: Exception) {
            null
        }
        val pub = cert.publicKey as? ECPublicKey
        // CertInfo failing to parse counts as a mismatch. Both the public point and the SPKI must
        // equal those of the certificate's key.
        if (info == null || pub == null ||
            !publicPointOf(privateKey).contentEquals(DeviceKey.x963(pub)) ||
            !info.spki.contentEquals(DeviceKey.spki(pub))
        ) throw MeetError.Message("The invite's key does not fit its certificate.")
        try {
            SecureStore.shared.importKey(tagFor(cert), privateKey, cert)
        } catch (e: Exception) {
            throw MeetCryptoError.Keychain(-1, "Saving the invite's key", e.message ?: "error")
        }
        addCertificate(cert)
    }

    /**
     * Decode a P-256 private key. Tries the JCA PKCS#8 parser first, then a SEC1 `ECPrivateKey`
     * parsed with BouncyCastle and re-encoded as PKCS#8. Returns null if neither works or the
     * key is not on a 256-bit curve.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun p256PrivateKey(der: ByteArray): ECPrivateKey? {
        val factory = KeyFactory.getInstance("EC")
        val raw = try {
            factory.generatePrivate(PKCS8EncodedKeySpec(der)) as? ECPrivateKey
        } catch (_: Exception) {
            try {
                val sec = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(der)
                // The SEC1 fallback always uses secp256r1 parameters, whatever curve the input
                // names.
                val spec = ECNamedCurveTable.getParameterSpec("secp256r1")
                val bcKey = ECPrivateKeySpec(sec.key, spec)
                val bcPriv = KeyFactory.getInstance("EC", BouncyCastleProvider()).generatePrivate(bcKey)
                // Re-encoding as PKCS#8 yields a key from the default provider, the same kind the
                // first path returns.
                factory.generatePrivate(PKCS8EncodedKeySpec(bcPriv.encoded)) as? ECPrivateKey
            } catch (_: Exception) {
                null
            }
        } ?: return null
        // A key on a field of another size, such as 384 bits, is rejected.
        if (raw.params.curve.field.fieldSize != 256) return null
        return raw
    }

    /** Uncompressed SEC1 public point of a P-256 private key, derived from its scalar. */
    fun publicPointOf(key: ECPrivateKey): ByteArray =
        ECNamedCurveTable.getParameterSpec("secp256r1")
            .g.multiply(key.s).normalize().getEncoded(false)

    /** Store a certificate alone, without its key. */
    fun addCertificate(cert: X509Certificate) {
        // Indexed by the full 64-character SHA-256 hex of the DER, so re-adding the same
        // certificate targets the same entry.
        val stored = SecureStore.shared.setData(
            cert.encoded,
            "com.selbelor.LucidMeet.certificates",
            Proofs.sha256Hex(cert.encoded),
        )
        if (!stored) throw MeetCryptoError.Keychain(-1, "Saving the certificate")
    }

    /** A stored key whose public half belongs to [cert], or null. */
    private fun keyFor(cert: X509Certificate): SecKey? {
        val wanted = (cert.publicKey as? ECPublicKey)?.let { DeviceKey.x963(it) } ?: return null
        // Keys are matched by public point, not by tag; the first match wins.
        for (key in SecureStore.shared.keys()) {
            val pub = key.publicKey as? ECPublicKey ?: continue
            if (DeviceKey.x963(pub).contentEquals(wanted)) return key
        }
        return null
    }

    /**
     * The identity for [certDER]: the stored certificate and the stored key matching its public
     * key, or null if either is missing.
     */
    fun identity(certDER: ByteArray): SecIdentity? {
        val stored = SecureStore.shared.data(
            "com.selbelor.LucidMeet.certificates",
            Proofs.sha256Hex(certDER),
        ) ?: return null
        // The full bytes are compared, so an entry under this hash holding other data yields null.
        if (!stored.contentEquals(certDER)) return null
        val cert = CertChain.certificate(certDER) ?: return null
        val key = keyFor(cert) ?: return null
        return SecIdentity(key, cert)
    }

    /** Remove the stored certificate and, unless [keepKey], its key too. */
    fun remove(certDER: ByteArray, keepKey: Boolean = false) {
        // The key is found through identity(), which needs the stored certificate, so this must
        // run before the certificate is removed.
        if (!keepKey) identity(certDER)?.let { SecureStore.shared.deleteKey(it.key.tag) }
        SecureStore.shared.remove("com.selbelor.LucidMeet.certificates", Proofs.sha256Hex(certDER))
    }

    /** SHA-256 hex of raw bytes, used for the certificate index keys. */
    private object Proofs {
        fun sha256Hex(d: ByteArray): String = Proof.sha256Hex(d)
    }
}
