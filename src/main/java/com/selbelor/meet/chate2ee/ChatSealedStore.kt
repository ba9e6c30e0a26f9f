package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.SecureStore
import com.selbelor.meet.core.Store
import java.io.File

/** The JSON form the chat stores share (this sealed state, the DCK list, the local caches). */
internal val chatStoreJSON = Store.json

/** The sealed sidecar (chat-e2ee.sealed) over the whole rendering state, under a random
 *  32-byte key kept in the secure store. An existing blob that cannot be opened is set aside
 *  and replaced by a blank state; an unavailable key store never causes a wipe. */
object ChatSealedStore {
    /**
     * Seal and open bind the same AAD, so a blob sealed with other AAD will not open here.
     */
    private val aad = ChatE2EE.s("chat-e2ee-store")
    const val keyAccount = "store-key"

    fun interface KeyLookup { fun lookup(): SecureStore.Lookup }
    val keychainKey = KeyLookup { SecureStore.shared.lookup("com.selbelor.LucidMeet.chat-e2ee", keyAccount) }

    val url: File get() = File(Store.dir, "chat-e2ee.sealed")

    sealed class Loaded {
        data class State(val state: ChatE2EEState) : Loaded()
        data class SetAside(val state: ChatE2EEState) : Loaded()  // unreadable → blank + backup
        data object NotNow : Loaded()
    }

    fun load(file: File = url, key: KeyLookup = keychainKey): Loaded {
        if (!file.exists()) return Loaded.State(ChatE2EEState())
        // A read failure counts as temporary, never as corruption.
        val bytes = try { file.readBytes() } catch (e: Exception) { return Loaded.NotNow }
        val lookup = key.lookup()
        if (lookup.status == SecureStore.Status.UNAVAILABLE) return Loaded.NotNow  // locked — never wipe
        val k = lookup.data
        // Any status besides SUCCESS and UNAVAILABLE, or a key that is not 32 bytes, is treated
        // like a failed open, and the file is set aside.
        val state = if (lookup.status != SecureStore.Status.SUCCESS || k == null || k.size != 32) null
        else ChatSeal.open(bytes, k, aad)?.let {
            try { chatStoreJSON.decodeFromString(ChatE2EEState.serializer(), it.decodeToString()) } catch (e: Exception) { null }
        }
        return if (state != null) Loaded.State(state)
        else if (file.renameTo(File(file.path + ".unreadable-" + System.currentTimeMillis() / 1000)))
            Loaded.SetAside(ChatE2EEState())
        else Loaded.NotNow
    }

    fun save(state: ChatE2EEState, file: File = url, key: KeyLookup = keychainKey,
             makeKey: (ByteArray) -> Boolean = { ChatKeychain.set(keyAccount, it) }) {
        val lookup = key.lookup()
        val data = lookup.data
        val k = if (lookup.status == SecureStore.Status.SUCCESS && data != null && data.size == 32) {
            data
        } else if (lookup.status == SecureStore.Status.NOT_FOUND) {
            val nk = ChatE2EE.randomBytes(32)
            if (!makeKey(nk)) return  // could not persist — never write an unreadable blob
            nk
        } else {
            return  // locked / denied / unreadable — never clobber, never wipe
        }
        val bytes = try {
            ChatE2EE.s(chatStoreJSON.encodeToString(ChatE2EEState.serializer(), state))
        } catch (e: Exception) { return }
        val sealed = ChatSeal.seal(bytes, k, aad) ?: return
        ChatSeal.write(file, sealed)
    }

    /** Deletes the sealed file and all chat keychain entries. */
    fun wipe(file: File = url, store: SecureStore = SecureStore.shared) { file.delete(); ChatKeychain.deleteAll(store) }
}
