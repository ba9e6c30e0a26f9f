/*
 * Encrypts and decrypts caption text with AES-GCM into strings shaped as lme3:epoch:seq:base64 of
 * the IV followed by ciphertext and tag. captionKey derives the key from the sender key, room,
 * stay, captioner and epoch, and aad additionally binds target, targetPrincipal and seq. So a
 * caption opened with any different value fails authentication. seal may throw, while open turns
 * every parse or decrypt failure into null.
 */
package com.selbelor.meet.call

import com.selbelor.meet.core.MeetError
import java.nio.ByteBuffer
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** lme3 caption sealing and opening. */
object CaptionV3 {
    /**
     * Pieces are length-prefixed through lp behind a fixed label, so their order must match
     * exactly on both sides.
     */
    fun aad(
        room: String,
        stay: String,
        captioner: String,
        target: String,
        targetPrincipal: String,
        epoch: Long,
        seq: Long,
    ): ByteArray = E2EECrypto.lp(
        listOf(
            E2EECrypto.s("lucid-meet-e2ee-caption-v3"),
            E2EECrypto.s(room),
            E2EECrypto.s(stay),
            E2EECrypto.s(captioner),
            E2EECrypto.s(target),
            E2EECrypto.s(targetPrincipal),
            E2EECrypto.u64(epoch),
            E2EECrypto.u64(seq),
        ),
    )

    @Throws(
        MeetError.Message::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun seal(
        text: String,
        senderKey: ByteArray,
        room: String,
        stay: String,
        captioner: String,
        target: String,
        targetPrincipal: String,
        epoch: Long,
        seq: Long,
        nonce: ByteArray? = null,
    ): String {
        val key = E2EECrypto.captionKey(senderKey, room, stay, captioner, epoch)
        val aad = aad(room, stay, captioner, target, targetPrincipal, epoch, seq)
        // A caller-supplied nonce replaces the random one, but it must be exactly nonceBytes long.
        val iv = nonce ?: ByteArray(E2EECrypto.nonceBytes).also { SecureRandom().nextBytes(it) }
        if (iv.size != E2EECrypto.nonceBytes) throw MeetError.Message("Could not encrypt the caption.")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad)
        // The IV is prepended so open can recover it: sealing "hello" gives 12 + 5 + 16 = 33
        // bytes, which is 44 Base64 characters.
        val out = iv + cipher.doFinal(text.encodeToByteArray())
        return "lme3:$epoch:$seq:${Base64.getEncoder().encodeToString(out)}"
    }

    class Parsed(val epoch: Long, val seq: Long, val sealed: ByteArray)

    fun parse(text: String): Parsed? {
        if (!text.startsWith("lme3:")) return null
        /**
         * With limit 3, any extra colons stay in the payload part, which then fails Base64
         * decoding.
         */
        val parts = text.drop(5).split(":", limit = 3)
        if (parts.size != 3) return null
        /**
         * Parsing as unsigned rejects a leading minus, and values above Long.MAX_VALUE are kept as
         * the same 64 bits in a negative Long.
         */
        val epoch = parts[0].toULongOrNull()?.toLong() ?: return null
        val seq = parts[1].toULongOrNull()?.toLong() ?: return null
        val sealed = unbase64(parts[2]) ?: return null
        /**
         * The 12-byte IV plus the 16-byte tag, the size of an empty caption.
         */
        if (sealed.size < E2EECrypto.nonceBytes + E2EECrypto.tagBytes) return null
        return Parsed(epoch, seq, sealed)
    }

    fun open(
        text: String,
        senderKey: ByteArray,
        room: String,
        stay: String,
        captioner: String,
        target: String,
        targetPrincipal: String,
    ): String? {
        val parsed = parse(text) ?: return null
        // The epoch in the header picks the key, so changing it alters both the key and the AAD.
        val key = E2EECrypto.captionKey(senderKey, room, stay, captioner, parsed.epoch)
        val aad = aad(room, stay, captioner, target, targetPrincipal, parsed.epoch, parsed.seq)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, parsed.sealed, 0, E2EECrypto.nonceBytes),
            )
            cipher.updateAAD(aad)
            val plain = cipher.doFinal(parsed.sealed, E2EECrypto.nonceBytes, parsed.sealed.size - E2EECrypto.nonceBytes)
            // A strict decoder makes malformed UTF-8 throw instead of being replaced, so such
            // plaintext also yields null.
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain)).toString()
        } catch (_: Exception) {
            null
        }
    }
}
