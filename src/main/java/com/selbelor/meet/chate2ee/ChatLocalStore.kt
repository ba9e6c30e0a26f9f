/*
 * Keeps per-owner chat state on disk sealed under one device key held in the keychain, instead of
 * as plain JSON. Each file sits in a folder named by a hash of the owner and is sealed with
 * associated data naming both owner and file. Saving creates the key on first use, but loading
 * never does. Legacy plaintext files are moved over through save, and wipe removes sealed folders,
 * legacy files and the key.
 */
package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.Store
import java.io.File
import kotlinx.serialization.KSerializer

// MARK: - Local chat state at rest
public object ChatLocalStore {
    private const val KEY_ACCOUNT = "chat-local-key"

    /** Legacy plaintext chat-state files, migrated once and removed. */
    public val legacyNames: List<String> = listOf(
        "chat-dm-last.json", "chat-activity.json", "chat-saved.json",
        "chat-pinned.json", "chat-prefs.json", "chat-muted.json",
        "chat-scheduled.json", "chat-reminders.json", "chat-hidden.json",
        "chat-unread-from.json",
    )

    public val root: File
        get() = File(Store.dir, "chat-local")

    /**
     * The principal is lowercased so case variants share one folder; the first 16 bytes of the
     * SHA-256 become the hex folder name.
     */
    public fun namespace(principal: String): String =
        ChatE2EE.hex(ChatE2EE.sha256(ChatE2EE.s("lucid-chat-local|${principal.lowercase(java.util.Locale.ROOT)}")).copyOf(16))

    public fun url(name: String, owner: String): File =
        File(File(root, namespace(owner)), "$name.sealed")

    private fun aad(name: String, owner: String): ByteArray =
        ChatE2EE.s("chat-local|${owner.lowercase(java.util.Locale.ROOT)}|$name")

    /**
     * A stored key is reused only when it is exactly 32 bytes. With create set, a fresh key is
     * returned only if the keychain write succeeded, so nothing is sealed under a key that was
     * never kept.
     */
    private fun key(create: Boolean): ByteArray? {
        ChatKeychain.get(KEY_ACCOUNT)?.let { if (it.size == 32) return it }
        if (!create) return null
        val fresh = ChatE2EE.randomBytes(32)
        return if (ChatKeychain.set(KEY_ACCOUNT, fresh)) fresh else null
    }

    /** Read + open a local cache file for `owner`. null → absent/tampered. */
    public fun <T : Any> load(name: String, serializer: KSerializer<T>, owner: String): T? {
        if (owner.isEmpty()) return null
        // Loading never creates the key; without one there is nothing it could open.
        val k = key(false) ?: return null
        val bytes = try {
            url(name, owner).readBytes()
        } catch (_: Exception) {
            return null
        }
        // A failed open and a failed JSON decode both give null, so callers cannot tell them
        // apart.
        val plain = ChatSeal.open(bytes, k, aad(name, owner)) ?: return null
        return try {
            chatStoreJSON.decodeFromString<T>(serializer, plain.decodeToString())
        } catch (_: Exception) {
            null
        }
    }

    /** Seal `value` and write it. Returns true on success. */
    public fun <T> save(name: String, value: T, serializer: KSerializer<T>, owner: String): Boolean {
        if (owner.isEmpty()) return false
        val k = key(true) ?: return false
        val plain = try {
            ChatE2EE.s(chatStoreJSON.encodeToString(serializer, value))
        } catch (_: Exception) {
            return false
        }
        val sealed = ChatSeal.seal(plain, k, aad(name, owner)) ?: return false
        return ChatSeal.write(url(name, owner), sealed)
    }

    /** One-time migration: load and delete a legacy plaintext file. The file is kept if re-sealing fails. */
    public fun <T : Any> migrateLegacy(name: String, serializer: KSerializer<T>, owner: String): T? {
        val legacy = File(Store.dir, name)
        if (!legacy.exists()) return null
        var value: T? = null
        try {
            value = Store.json.decodeFromString<T>(serializer, legacy.readText())
        } catch (_: Exception) {
        }
        // If re-sealing fails, the legacy file stays for a later retry. If decoding failed, the
        // file is deleted and null is returned.
        if (value != null && !save(name, value, serializer, owner)) {
            return value
        }
        legacy.delete()
        return value
    }

    /** Full wipe. Clears every sealed cache + legacy file + key. */
    public fun wipe() {
        root.deleteRecursively()
        for (name in legacyNames) File(Store.dir, name).delete()
        ChatKeychain.delete(KEY_ACCOUNT)
    }
}
