package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.core.SecureStore

/**
 * E2EESeenPrincipals — the set of principals already seen, kept as SHA-256 hashes
 * in the [SecureStore], one per line.
 */
object E2EESeenPrincipals {
    private const val service = "com.selbelor.LucidMeet.e2ee-seen"
    private const val account = "principals"

    /**
     * Null until the first load; afterwards only add changes it, so writes to the store made
     * elsewhere are not seen.
     */
    private var cache: Set<String>? = null

    /**
     * The stored form of a principal: the hex SHA-256 of its lowercased form, so the
     * same principal in any case hashes the same way.
     */
    fun hash(principal: String): String = ChatE2EE.hex(ChatE2EE.sha256(principal.lowercase().toByteArray()))

    /** True once [principal] has been added. */
    fun contains(principal: String, store: SecureStore = SecureStore.shared): Boolean =
        load(store).contains(hash(principal))

    @Synchronized
    fun add(principal: String, store: SecureStore = SecureStore.shared) {
        // Copies the cached set, so the cached one is replaced, not mutated.
        val set = load(store).toMutableSet()
        if (!set.add(hash(principal))) return // an already-present insert writes nothing
        cache = set
        // Sorted so the stored blob does not depend on set iteration order.
        store.setData(
            set.sorted().joinToString(separator = "\n").encodeToByteArray(),
            service, account,
        )
    }

    @Synchronized
    private fun load(store: SecureStore): Set<String> {
        // Read from the store once, then served from memory.
        cache?.let { return it }
        val blob = store.data(service, account)
        val set: Set<String> =
            if (blob == null) emptySet() else blob.decodeToString().split("\n").filter { it.isNotEmpty() }.toSet()
        cache = set
        return set
    }
}
