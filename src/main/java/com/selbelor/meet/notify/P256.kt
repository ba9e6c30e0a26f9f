package com.selbelor.meet.notify

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.InvalidKeySpecException
import javax.crypto.KeyAgreement
import org.bouncycastle.jce.ECNamedCurveTable

/**
 * NIST P-256 (secp256r1) helpers: point decoding and encoding, key construction
 * and ECDH key agreement.
 */
object P256 {

    /**
     * Each coordinate of a P-256 point fits in 32 bytes, since 256 bits are 32 bytes.
     */
    const val coordinateBytes = 32

    /**
     * Built once, on first use, from the JCA named curve.
     */
    val params: ECParameterSpec by lazy {
        val p = AlgorithmParameters.getInstance("EC")
        p.init(ECGenParameterSpec("secp256r1"))
        p.getParameterSpec(ECParameterSpec::class.java)
    }

    /** A public key from the 65-byte X9.63 form, or null if it is not a valid point. */
    fun publicKey(x963: ByteArray): ECPublicKey? {
        // 65 bytes is the 0x04 prefix plus 32 bytes each of X and Y, so compressed forms are
        // rejected.
        if (x963.size != 65 || x963[0] != 4.toByte()) return null
        val x = BigInteger(1, x963.copyOfRange(1, 33))
        val y = BigInteger(1, x963.copyOfRange(33, 65))
        // Check that the point lies on the curve, so a malformed key cannot be
        // used for an invalid-curve attack.
        val curve = params.curve
        val field = curve.field as ECFieldFp
        val m = field.p
        // Coordinates must be below p, or a value of p plus k would pass the curve check mod p.
        if (x >= m || y >= m) return null
        // The curve equation y² = x³ + ax + b, reduced mod p.
        val rhs = x.pow(3).add(curve.a.multiply(x)).add(curve.b).mod(m)
        if (y.multiply(y).mod(m) != rhs) return null
        return try {
            KeyFactory.getInstance("EC")
                .generatePublic(ECPublicKeySpec(ECPoint(x, y), params)) as ECPublicKey
        } catch (e: GeneralSecurityException) {
            // A key the factory refuses is reported as null, the same as an off-curve point.
            null
        }
    }

    /** The 65-byte X9.63 form, zero-padded so the encoding is always 65 bytes. */
    fun x963(pub: ECPublicKey): ByteArray {
        val out = ByteArray(65)
        out[0] = 4
        fixed(pub.w.affineX).copyInto(out, 1)
        fixed(pub.w.affineY).copyInto(out, 33)
        return out
    }

    /**
     * toByteArray is two's complement: a top-bit-set value gives 33 bytes with a leading zero,
     * which is trimmed, and a small value gives fewer than 32 bytes, which are left-padded.
     */
    private fun fixed(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        return when {
            b.size == 32 -> b
            b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
            else -> ByteArray(32 - b.size) + b
        }
    }

    /** A private key from a 32-byte big-endian scalar. */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun privateKey(raw: ByteArray): PrivateKey =
        KeyFactory.getInstance("EC")
            .generatePrivate(ECPrivateKeySpec(BigInteger(1, raw), params))

    /** The uncompressed public point for a 32-byte private scalar. */
    fun publicOf(raw: ByteArray): ByteArray {
        val d = BigInteger(1, raw)
        // normalize yields affine coordinates, which the X and Y encoding needs.
        val g = ECNamedCurveTable.getParameterSpec("secp256r1").g.multiply(d).normalize()
        return g.getEncoded(false)   // 65 bytes, 0x04 || X || Y, when compression is off
    }

    /**
     * ECDH to the shared secret.
     *
     * A key held by the Android keystore, recognised by its class name, is agreed
     * under the `AndroidKeyStore` provider; any other key under the default one.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun sharedSecret(mine: PrivateKey, theirs: ECPublicKey): ByteArray {
        // Matching is by class name only.
        val agreement = if (mine.javaClass.name.contains("AndroidKeyStore")) {
            KeyAgreement.getInstance("ECDH", "AndroidKeyStore")
        } else {
            KeyAgreement.getInstance("ECDH")
        }
        agreement.init(mine)
        // Two-party ECDH has one phase, so it is also the last.
        agreement.doPhase(theirs, true)
        return agreement.generateSecret()
    }
}
