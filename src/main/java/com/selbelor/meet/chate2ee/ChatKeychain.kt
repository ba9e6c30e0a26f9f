package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.KeychainGroup
import com.selbelor.meet.core.SecureStore

/// Thin facade over `SecureStore` for the chat-e2ee service.
internal object ChatKeychain {
    /**
     * Every chat-e2ee secret is stored under this service name; changing it leaves existing
     * entries unreachable.
     */
    const val service = "com.selbelor.LucidMeet.chat-e2ee"

    fun get(account: String, store: SecureStore = SecureStore.shared): ByteArray? = store.data(service, account)

    /** Returns whether the write actually succeeded. */
    fun set(account: String, data: ByteArray, store: SecureStore = SecureStore.shared): Boolean = store.setData(data, service, account)

    fun delete(account: String) {
        SecureStore.shared.remove(service, account)
    }

    /** Removes every chat-e2ee secret and wipes the shared keychain group. */
    fun deleteAll(store: SecureStore = SecureStore.shared) {
        store.removeAll(service)
        // Runs after the per-service removal, so a call clears this service and then the shared
        // group.
        KeychainGroup.wipeShared()
    }
}
