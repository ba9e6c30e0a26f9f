/*
 * Keeps opaque byte blobs per service and account as AES-GCM-sealed files under the no-backup
 * directory, and manages EC key pairs inside the Android Keystore. Each service gets a directory
 * and each account a file, both named by base64url, and every blob is sealed with one Keystore AES
 * key created lazily on first use. setData writes through a temporary file and lookup parses the
 * same format byte, IV and ciphertext layout back. makeKey tries StrongBox before the general TEE,
 * and loadKey pairs a private key with its certificate's public key. Every public method is
 * synchronized on the instance, so file and keystore operations do not interleave.
 */
package com.selbelor.meet.core

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import android.security.keystore.StrongBoxUnavailableException
import com.selbelor.meet.crypto.SecKey
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Collections
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Android Keystore implementation of [SecureStore]:
 *
 * - **EC P-256** keys generated inside the `AndroidKeyStore` provider and
 *   accessed via the [PrivateKey] handle. Non-exportable.
 * - Hardware-backed **StrongBox** where available, falling back to the
 *   general TEE otherwise.
 * - Opaque data is sealed with an AES-GCM Android-Keystore **seal key**,
 *   bound to its service and account, before it touches disk.
 * - Every read error collapses to a status of [SecureStore.Status.UNAVAILABLE].
 */
class AndroidSecureStore(context: Context) : SecureStore {
    /**
     * noBackupFilesDir keeps these files out of automatic backups.
     */
    private val root = File(context.noBackupFilesDir, "securestore")
    /**
     * The AndroidKeyStore instance must be loaded with a null parameter before any alias can be
     * read.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    // Seal / path layout

    private fun dir(service: String): File = File(root, name(service))

    private fun file(service: String, account: String): File = File(dir(service), name(account))

    /**
     * Base64url without padding turns any service or account string into a file name with no
     * slashes or dots; for example "a" becomes "YQ".
     */
    private fun name(s: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(s.encodeToByteArray())

    /**
     * Returns null for names that are not valid base64url, so accounts() skips stray files.
     */
    private fun unname(s: String): String? = try {
        Base64.getUrlDecoder().decode(s).decodeToString()
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * The AAD binds each ciphertext to its service and account, so a file copied to another path
     * fails authentication; the NUL separator keeps ("ab", "c") distinct from ("a", "bc").
     */
    private fun aad(service: String, account: String): ByteArray =
        "$service\u0000$account".encodeToByteArray()

    @Synchronized
    private fun sealKey(): SecretKey {
        (keyStore.getKey(SEAL_ALIAS, null) as? SecretKey)?.let { return it }
        // No entry exists yet, so a new seal key is generated, without StrongBox, and stored under
        // SEAL_ALIAS for later calls.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        generator.init(sealKeySpec(strongBox = false))
        return generator.generateKey()
    }

    /**
     * A 256-bit AES key restricted to GCM without padding, usable for both sealing and unsealing.
     */
    private fun sealKeySpec(strongBox: Boolean): KeyGenParameterSpec =
        KeyGenParameterSpec.Builder(SEAL_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setIsStrongBoxBacked(strongBox)
            .build()

    // Opaque credential data

    @Synchronized
    override fun lookup(service: String, account: String): SecureStore.Lookup {
        val f = file(service, account)
        // A missing file is reported as NOT_FOUND, distinct from the UNAVAILABLE of an unreadable
        // one.
        if (!f.isFile) return SecureStore.Lookup(SecureStore.Status.NOT_FOUND, null)
        return try {
            val blob = f.readBytes()
            // The smallest accepted blob is 13 bytes: the format byte plus a 12-byte IV; anything
            // shorter or with another first byte is UNAVAILABLE.
            if (blob.size < 1 + IV_BYTES || blob[0] != FORMAT) {
                return SecureStore.Lookup(SecureStore.Status.UNAVAILABLE, null)
            }
            val iv = blob.copyOfRange(1, 1 + IV_BYTES)
            val cipher = Cipher.getInstance(TRANSFORM)
            // With a 128-bit tag, any change to IV, ciphertext, tag or AAD makes doFinal throw,
            // which the catch turns into UNAVAILABLE.
            cipher.init(Cipher.DECRYPT_MODE, sealKey(), GCMParameterSpec(128, iv))
            cipher.updateAAD(aad(service, account))
            val sealed = blob.copyOfRange(1 + IV_BYTES, blob.size)
            SecureStore.Lookup(SecureStore.Status.SUCCESS, cipher.doFinal(sealed))
        } catch (e: Exception) {
            // Tamper, wrong key or AAD mismatch.
            SecureStore.Lookup(SecureStore.Status.UNAVAILABLE, null)
        }
    }

    @Synchronized
    override fun setData(data: ByteArray, service: String, account: String): Boolean {
        return try {
            val cipher = Cipher.getInstance(TRANSFORM)
            // No IV is passed; the provider chooses it, and it is read back from cipher.iv after
            // encryption.
            cipher.init(Cipher.ENCRYPT_MODE, sealKey())
            cipher.updateAAD(aad(service, account))
            val sealed = cipher.doFinal(data)
            val iv = cipher.iv
            // The file layout assumes a 12-byte IV; any other size throws and setData returns
            // false.
            check(iv.size == IV_BYTES)
            // Atomic write via temporary file: a crash mid-write keeps the
            // prior value intact.
            val d = dir(service).apply { mkdirs() }
            val target = file(service, account)
            val temp = File(d, "${target.name}.tmp")
            // For 10 bytes of data the file holds 1 + 12 + 10 + 16 (tag) = 39 bytes.
            temp.writeBytes(byteArrayOf(FORMAT) + iv + sealed)
            // If the rename onto an existing target fails, the target is deleted and the rename
            // retried; a second failure throws and setData returns false.
            if (!temp.renameTo(target)) {
                target.delete()
                check(temp.renameTo(target))
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    @Synchronized
    override fun remove(service: String, account: String) {
        file(service, account).delete()
    }

    @Synchronized
    override fun removeAll(service: String) {
        dir(service).deleteRecursively()
    }

    /**
     * A missing directory gives an empty list; ".tmp" files left by interrupted writes are
     * skipped, and real account files never match because base64url names contain no dot.
     */
    @Synchronized
    override fun accounts(service: String): List<String> =
        dir(service).listFiles()
            ?.filter { it.isFile && !it.name.endsWith(".tmp") }
            ?.mapNotNull { unname(it.name) }
            ?: emptyList()

    // Hardware key handles

    @Synchronized
    override fun makeKey(tag: String, agreement: Boolean): SecKey {
        // Replace any existing key with the same tag.
        deleteKey(tag)
        // The first attempt asks for StrongBox; the catches retry on the general TEE, and any
        // other exception propagates to the caller.
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
        try {
            generator.initialize(makeKeySpec(agreement, tag, strongBox = true))
            generator.generateKeyPair()
        } catch (e: StrongBoxUnavailableException) {
            // No StrongBox on this device — fall back to the general TEE.
            generator.initialize(makeKeySpec(agreement, tag, strongBox = false))
            generator.generateKeyPair()
        } catch (e: ProviderException) {
            // Clear any partial entry and retry once on the general TEE.
            deleteKey(tag)
            generator.initialize(makeKeySpec(agreement, tag, strongBox = false))
            generator.generateKeyPair()
        }
        // The new key is read back through loadKey, so the caller receives the same handle that
        // later lookups return.
        return loadKey(tag) ?: error("The new key $tag is missing")
    }

    private fun makeKeySpec(agreement: Boolean, tag: String, strongBox: Boolean): KeyGenParameterSpec {
        // Agreement keys get only the key-agreement purpose and no digests; signing keys allow raw
        // (DIGEST_NONE) and SHA-256 signing.
        val purposes = if (agreement) KeyProperties.PURPOSE_AGREE_KEY
        else KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        val builder = KeyGenParameterSpec.Builder(tag, purposes)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setIsStrongBoxBacked(strongBox)
        if (!agreement) {
            builder.setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256)
        }
        return builder.build()
    }

    @Synchronized
    override fun importKey(tag: String, key: PrivateKey, certificate: X509Certificate): SecKey {
        deleteKey(tag)
        // Imported keys are signing-only and accept four digests; the certificate is stored with
        // the key because loadKey takes the public key from it.
        val protection = KeyProtection.Builder(KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
            .setDigests(
                KeyProperties.DIGEST_NONE,
                KeyProperties.DIGEST_SHA256,
                KeyProperties.DIGEST_SHA384,
                KeyProperties.DIGEST_SHA512,
            )
            .build()
        keyStore.setEntry(tag, KeyStore.PrivateKeyEntry(key, arrayOf(certificate)), protection)
        return loadKey(tag) ?: error("The imported key $tag is missing")
    }

    @Synchronized
    override fun loadKey(tag: String): SecKey? = try {
        // Both halves are required: the seal alias holds a SecretKey, so the cast gives null and
        // loadKey returns null for it.
        val secretKey = keyStore.getKey(tag, null) as? PrivateKey
        val publicKey = keyStore.getCertificate(tag)?.publicKey
        if (secretKey != null && publicKey != null) SecKey(tag, secretKey, publicKey) else null
    } catch (e: Exception) {
        null
    }

    @Synchronized
    override fun keys(): List<SecKey> = Collections.list(keyStore.aliases())
        .filter { it != SEAL_ALIAS }
        .mapNotNull { loadKey(it) }

    @Synchronized
    override fun deleteKey(tag: String) {
        try {
            if (keyStore.containsAlias(tag)) keyStore.deleteEntry(tag)
        } catch (e: Exception) {
            // Entry may already be gone; a missing key counts as deleted.
        }
    }

    /** Where the key protection actually landed (StrongBox > TEE > software). */
    @Synchronized
    override fun security(tag: String): SecureStore.KeySecurity {
        return try {
            // A missing key fails this cast, and any lookup failure is reported as software.
            val key = keyStore.getKey(tag, null) as PrivateKey
            val info = KeyFactory.getInstance(key.algorithm, PROVIDER)
                .getKeySpec(key, KeyInfo::class.java)
            // KeyInfo's security level maps StrongBox and TEE directly; every other level counts
            // as software.
            when (info.securityLevel) {
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> SecureStore.KeySecurity.strongBox
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> SecureStore.KeySecurity.trustedEnvironment
                else -> SecureStore.KeySecurity.software
            }
        } catch (e: Exception) {
            SecureStore.KeySecurity.software
        }
    }

    /**
     * FORMAT is the first byte of every sealed file, and IV_BYTES fixes the 12-byte GCM IV that
     * follows it.
     */
    private companion object {
        const val PROVIDER = "AndroidKeyStore"
        const val SEAL_ALIAS = "com.selbelor.LucidMeet.securestore.seal"
        const val TRANSFORM = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val FORMAT: Byte = 1
    }
}
