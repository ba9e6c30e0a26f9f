package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.SecureStore
import java.security.PrivateKey
import kotlinx.serialization.builtins.ListSerializer

object ChatDCKStore {
    private const val account = "dck"
    /// Upper bound on how long replaced DCKs are kept before they are pruned.
    const val keepReplaced = 400L * 86400

    /// The retained on-device set. Empty if the keychain item is absent or undecodable.
    fun load(store: SecureStore = SecureStore.shared): List<ChatDCKRecord> {
        val data = ChatKeychain.get(account, store) ?: return emptyList()
        // A missing or undecodable item both yield an empty list, so a later save or prune
        // overwrites the stored set.
        return try { chatStoreJSON.decodeFromString(ListSerializer(ChatDCKRecord.serializer()), data.decodeToString()) } catch (e: Exception) { emptyList() }
    }

    /// Overwrite the retained set. A failure to encode throws nothing; the write is skipped.
    fun save(list: List<ChatDCKRecord>, store: SecureStore = SecureStore.shared) {
        val text = try { chatStoreJSON.encodeToString(ListSerializer(ChatDCKRecord.serializer()), list) } catch (e: Exception) { return }
        ChatKeychain.set(account, ChatE2EE.s(text), store)
    }

    /// The private key for one retained DCK, reconstructed from bytes — never cached.
    fun key(pub: ByteArray): PrivateKey? = load().find { it.pub.contentEquals(pub) }?.key

    /// Drop replaced DCKs older than `min(retention, keepReplaced)`.
    /// Current keys (replaced == null) are never dropped.
    fun prune(now: Long, retention: Long, store: SecureStore = SecureStore.shared) {
        // With retention 30 days (2592000 s) and keepReplaced 400 days, min is 2592000. A key
        // replaced at T stays while now < T + 2592000.
        val min = minOf(retention, keepReplaced)
        // The comparison is strict, so a replaced key is dropped exactly at replaced + min.
        save(load(store).filter { rec -> rec.replaced?.let { now < it + min } ?: true }, store)
    }
}
