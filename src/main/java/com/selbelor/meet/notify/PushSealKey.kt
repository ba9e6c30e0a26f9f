package com.selbelor.meet.notify

import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import com.selbelor.meet.crypto.SecKey
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.InvalidKeySpecException

/**
 * A push-seal key: its `sk`, the public half, and the ECDH agreement with a
 * peer eph, which runs wherever the private half lives.
 */
class PushSealKey private constructor(
    /** Key fingerprint — the push-seal `sk` field. */
    val sk: String,
    /** X9.63 uncompressed public key (65). */
    val publicRaw: ByteArray,
    /**
     * True when the private half is proven to live in StrongBox/TEE
     * hardware; an unverified key counts as software.
     */
    val inSecureEnclave: Boolean,
    private val agree: (ByteArray) -> ByteArray,
) {
    /** ECDH agreement with a peer eph — runs wherever the private key lives. */
    fun sharedSecret(eph: ByteArray): ByteArray = agree(eph)

    companion object {
        /** Software key from raw private material. */
        @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
        fun software(
            sk: String,
            privateRaw: ByteArray,
        ): PushSealKey {
            // Private material is parsed before construction, so bad input throws here rather than
            // at agreement time.
            val key = P256.privateKey(privateRaw)
            return PushSealKey(sk, P256.publicOf(privateRaw), false) { eph ->
                val peer = P256.publicKey(eph) ?: throw PushSealError(PushSealError.Reason.badSeal)
                P256.sharedSecret(key, peer)
            }
        }

        /** Build from a loaded [SecKey]; null if its public half is not an uncompressed P-256 point. */
        fun of(key: SecKey): PushSealKey? {
            val pub = key.publicKey as? ECPublicKey ?: return null
            val raw = P256.x963(pub)
            if (raw.size != 65) return null
            // Here sk is derived from the public key via keyID, whereas software() takes sk as
            // given.
            return PushSealKey(PushSeal.keyID(raw), raw, hardware(key.privateKey)) { eph ->
                val peer = P256.publicKey(eph) ?: throw PushSealError(PushSealError.Reason.badSeal)
                try {
                    P256.sharedSecret(key.privateKey, peer)
                } catch (e: Exception) {
                    throw PushSealError(PushSealError.Reason.badSeal)
                }
            }
        }

        /** True only when the private half can be proven to live in StrongBox/TEE. */
        private fun hardware(priv: PrivateKey): Boolean {
            // Keys not backed by AndroidKeyStore count as software without any query.
            if (!priv.javaClass.name.contains("AndroidKeyStore")) return false
            return try {
                val info =
                    KeyFactory
                        .getInstance(priv.algorithm, "AndroidKeyStore")
                        .getKeySpec(priv, KeyInfo::class.java)
                // Only StrongBox or TEE counts as hardware. Software level, any other level, or a
                // failed lookup gives false.
                info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX ||
                    info.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
            } catch (e: Exception) {
                false
            }
        }

        /** The key in whichever slot holds this `sk`, or null when no slot matches. */
        fun load(sk: String): PushSealKey? =
            PushSealStore
                .aliases()
                .firstNotNullOfOrNull { alias ->
                    PushSealStore.secKey(alias)?.let { of(it) }?.takeIf { it.sk == sk }
                }
    }
}
