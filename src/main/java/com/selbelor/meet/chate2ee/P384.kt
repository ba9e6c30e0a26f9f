/*
 * Handles secp384r1 keys whose public half travels as a 97-byte uncompressed X9.63 point.
 * publicKey parses such a point, checks it against the curve and builds a JCA key, while x963
 * writes a key back in the same layout. The curve parameters are looked up once and shared by
 * point parsing and private key construction. publicOf derives the public point through the Bouncy
 * Castle curve table instead of JCA. The remaining functions generate key pairs and run ECDH.
 */
package com.selbelor.meet.chate2ee

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement
import org.bouncycastle.jce.ECNamedCurveTable

/**
 * secp384r1 operations over the JCA surface: point parsing and validation,
 * X9.63 serialization, key generation and ECDH agreement.
 */
object P384 {
    const val coordinateBytes = 48

    /**
     * Lazy, so the JCA curve lookup runs once on first use and is then reused.
     */
    val params: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").also { it.init(ECGenParameterSpec("secp384r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
    }

    /** The JCA public key for an X9.63 uncompressed point, null when the
     * point is malformed or off-curve. */
    fun publicKey(x963: ByteArray): ECPublicKey? {
        // 97 is the 0x04 prefix plus two 48-byte coordinates, so compressed points and any other
        // length are refused.
        if (x963.size != 97 || x963[0] != 4.toByte()) return null
        val x = BigInteger(1, x963.copyOfRange(1, 1 + coordinateBytes))
        val y = BigInteger(1, x963.copyOfRange(1 + coordinateBytes, x963.size))
        val curve = params.curve
        val p = (curve.field as ECFieldFp).p
        // Each coordinate must be a reduced field element below p before the curve equation is
        // tested.
        if (x >= p || y >= p) return null
        // y² ≡ x³ + a·x + b (mod p)
        val rhs = (x * x * x + curve.a * x + curve.b).mod(p)
        // A point off the curve returns null without reaching KeyFactory.
        if ((y * y).mod(p) != rhs) return null
        return try {
            KeyFactory.getInstance("EC")
                .generatePublic(ECPublicKeySpec(ECPoint(x, y), params)) as ECPublicKey
        } catch (e: GeneralSecurityException) { null }
    }

    fun isValidPoint(x963: ByteArray): Boolean = publicKey(x963) != null

    // MARK: - Serialization

    fun x963(pub: ECPublicKey): ByteArray {
        val w = pub.w
        return byteArrayOf(4) + fixed(w.affineX) + fixed(w.affineY)
    }

    private fun fixed(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        return when {
            b.size == coordinateBytes -> b
            // toByteArray is signed, so a value with its top bit set comes back as 49 bytes and
            // keeps only its last 48. A shorter result is left-padded with zeros, so each
            // coordinate fills exactly 48 bytes.
            b.size > coordinateBytes -> b.copyOfRange(b.size - coordinateBytes, b.size)
            else -> byteArrayOf(*ByteArray(coordinateBytes - b.size), *b)
        }
    }

    // MARK: - Kernel operations

    fun privateKey(raw: ByteArray): PrivateKey =
        KeyFactory.getInstance("EC")
            .generatePrivate(ECPrivateKeySpec(BigInteger(1, raw), params))

    /** Public key bytes for a raw private key. */
    fun publicOf(raw: ByteArray): ByteArray {
        val spec = ECNamedCurveTable.getParameterSpec("secp384r1")
        // normalize gives affine coordinates, which the uncompressed encoding below needs to
        // produce 0x04, X, Y.
        val q = spec.g.multiply(BigInteger(1, raw)).normalize()
        return q.getEncoded(false) // X9.63 uncompressed
    }

    fun generate(): KeyPair =
        KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp384r1")) }.generateKeyPair()

    /** ECDH agreement. */
    fun sharedSecret(mine: PrivateKey, theirs: ECPublicKey): ByteArray =
        KeyAgreement.getInstance("ECDH").apply { init(mine); doPhase(theirs, true) }.generateSecret()
}
