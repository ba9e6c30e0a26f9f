package com.selbelor.meet.crypto

import com.selbelor.meet.core.SecureStore
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import org.bouncycastle.jce.ECNamedCurveTable

/**
 * Create / find / delete / sign with the device's private keys; `tag` names the
 * stored key.
 */
object DeviceKey {

    const val deviceTag = "com.selbelor.LucidMeet.device-key"
    const val exportableService = "com.selbelor.LucidMeet.exportable-keys"

    /** Generate a key and store it under [tag], replacing any existing one. */
    fun make(tag: String): SecKey {
        // Deleting first clears both a store-held key and an exportable copy under the same tag.
        delete(tag)
        try {
            return SecureStore.shared.makeKey(tag)
        } catch (e: Exception) {
            throw MeetCryptoError.Message("Could not make this phone's key: ${e.message ?: e}")
        }
    }

    /** Find a key by tag, or null if not present. Falls back to an exportable key
     *  rebuilt from its stored PKCS#8 form. */
    fun load(tag: String): SecKey? {
        // A key held by SecureStore wins over an exportable one with the same tag.
        SecureStore.shared.loadKey(tag)?.let { return it }
        return loadExportable(tag)
    }

    fun delete(tag: String) {
        SecureStore.shared.deleteKey(tag)
        // Both places are cleared, so no older key under this tag survives in either.
        SecureStore.shared.remove(exportableService, tag)
    }

    /** The security level [SecureStore] reports for the key under [tag]. */
    fun security(tag: String): SecureStore.KeySecurity? = SecureStore.shared.security(tag)

    /** Generate a secp256r1 key whose PKCS#8 form is kept in [SecureStore], so it can
     *  be exported. Replaces any existing one. */
    fun makeExportable(tag: String): SecKey {
        delete(tag)
        val kg = KeyPairGenerator.getInstance("EC")
        kg.initialize(ECGenParameterSpec("secp256r1"))
        val kp = kg.generateKeyPair()
        // This PKCS#8 encoding is what loadExportable and exportPKCS8 read back.
        val secret = kp.private.encoded
        if (!SecureStore.shared.setData(secret, exportableService, tag)) {
            throw MeetCryptoError.Message("The key could not be saved.")
        }
        return SecKey(tag, kp.private, kp.public)
    }

    /** Find an exportable key by tag, rebuilding the public half from the scalar. */
    private fun loadExportable(tag: String): SecKey? {
        val der = SecureStore.shared.data(exportableService, tag) ?: return null
        return try {
            val kf = KeyFactory.getInstance("EC")
            val priv = kf.generatePrivate(PKCS8EncodedKeySpec(der)) as ECPrivateKey
            val spec = ECNamedCurveTable.getParameterSpec("secp256r1")
            // The public point is the generator times the private scalar, normalized to affine
            // form before X and Y are read.
            val q = spec.g.multiply(priv.s).normalize()
            val w = java.security.spec.ECPoint(
                q.affineXCoord.toBigInteger(),
                q.affineYCoord.toBigInteger(),
            )
            val pub = kf.generatePublic(ECPublicKeySpec(w, priv.params))
            SecKey(tag, priv, pub)
        } catch (e: Exception) {
            // Any failure to rebuild the key is reported as no key.
            null
        }
    }

    /** The private key's PKCS#8 DER, or null if the key was not made exportable. */
    fun exportPKCS8(key: SecKey): ByteArray? =
        SecureStore.shared.data(exportableService, key.tag)

    /** SubjectPublicKeyInfo DER. */
    fun spki(key: SecKey): ByteArray = spki(key.publicKey)

    fun spki(publicKey: PublicKey): ByteArray {
        // Only EC public keys are accepted; anything else throws.
        val ec = publicKey as? ECPublicKey
            ?: throw MeetCryptoError.Message("This key has no public half")
        // The algorithm identifier pairs id-ecPublicKey with the P-256 curve.
        val algorithm = DER.sequence(listOf(DER.oid(OID.ecPublicKey), DER.oid(OID.prime256v1)))
        val point = x963(ec)                 // 04 ‖ X ‖ Y, the raw EC point
        val bitString = DER.bitString(point) // DER.bitString adds the spare-bits byte
        return DER.sequence(listOf(algorithm, bitString))
    }

    /** ANSI X9.63 public point: 04 ‖ X ‖ Y. */
    fun x963(pub: ECPublicKey): ByteArray {
        // Coordinate width in bytes, rounded up: 256 bits → 32, so the point is 65 bytes.
        val size = (pub.params.curve.field.fieldSize + 7) / 8
        return byteArrayOf(0x04) + fixed(pub.w.affineX, size) + fixed(pub.w.affineY, size)
    }

    private fun fixed(n: BigInteger, size: Int): ByteArray {
        // toByteArray is signed two's complement, so it may carry a leading zero byte or be
        // shorter than size.
        val raw = n.toByteArray()
        if (raw.size == size) return raw
        // Keeps the low size bytes, dropping a leading sign byte.
        if (raw.size > size) return raw.copyOfRange(raw.size - size, raw.size)
        // Left-pad with zeros to the fixed coordinate width.
        return ByteArray(size - raw.size) + raw
    }

    /** Sign [data] with the key's private half (ECDSA with SHA-256). */
    fun sign(key: SecKey, data: ByteArray): ByteArray = sign(key.privateKey, data)

    fun sign(key: PrivateKey, data: ByteArray): ByteArray {
        try {
            // The JCA produces a DER SEQUENCE of r and s.
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initSign(key)
            sig.update(data)
            return sig.sign()
        } catch (e: Exception) {
            // Every provider error is rethrown as MeetCryptoError.
            throw MeetCryptoError.Message("Signing failed: ${e.message ?: e}")
        }
    }
}
