/*
 * Encrypts and decrypts chat data with AES-GCM under a caller-supplied key, and writes files
 * through a temporary sibling. seal prepends a fresh 12-byte nonce to the ciphertext and 128-bit
 * tag, and open reads that layout back. Both return null on any failure, so open succeeds only
 * with the same key and aad used to seal.
 */
package com.selbelor.meet.chate2ee

import java.io.File
import java.io.IOException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-GCM seal/open: 12-byte nonce + ciphertext + 16-byte tag, with the AAD bound. */
object ChatSeal {
    fun seal(plain: ByteArray, key: ByteArray, aad: ByteArray): ByteArray? = try {
        val nonce = ChatE2EE.randomBytes(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        val body = cipher.doFinal(plain)  // ciphertext + tag
        nonce + body
    } catch (_: Exception) { null }

    fun open(sealed: ByteArray, key: ByteArray, aad: ByteArray): ByteArray? = try {
        // 28 is the 12-byte nonce plus the 16-byte tag, which is the sealed size of an empty
        // plaintext.
        if (sealed.size < 28) null
        else {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, sealed, 0, 12))
            cipher.updateAAD(aad)
            cipher.doFinal(sealed, 12, sealed.size - 12)
        }
    } catch (_: Exception) { null }

    fun write(file: File, data: ByteArray): Boolean = try {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(data)
        // If the first rename fails, the existing target is deleted and the rename is tried once
        // more before giving up.
        if (!tmp.renameTo(file)) {
            file.delete()
            if (!tmp.renameTo(file)) throw IOException("rename")
        }
        true
    } catch (_: Exception) { false }
}
