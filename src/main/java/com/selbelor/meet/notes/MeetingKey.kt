package com.selbelor.meet.notes

import com.selbelor.meet.core.SecureStore
import java.security.SecureRandom

/**
 * The on-device records key in secure storage ([SecureStore]): generated on first use
 * and reused.
 *
 * The 32 bytes are cached in memory after the first keychain read.
 */
object MeetingKey {
    private const val service = "com.selbelor.LucidMeet.meetings"
    private const val account = "records-key"

    /** The key once loaded. Not persisted anywhere but the secure store. */
    @Volatile
    private var cached: ByteArray? = null

    /** Read the key, generating it on first use. Throws if the secure store cannot be read or written. */
    @Synchronized
    @Throws(Failure.Keychain::class)
    fun key(): ByteArray {
        // After the first success, later calls skip the store. @Synchronized keeps two first calls
        // from generating two different keys.
        cached?.let { return it }

        val store = SecureStore.shared
        val lookup = store.lookup(service, account)
        val existing = lookup.data
        // A stored value of any length other than 32 bytes is never returned.
        if (lookup.status == SecureStore.Status.SUCCESS && existing != null && existing.size == 32) {
            cached = existing
            return existing
        }
        // Only a not-found result leads to a new key. Any other status throws rather than replace
        // a key that may still exist.
        if (lookup.status != SecureStore.Status.NOT_FOUND) throw Failure.Keychain(lookup.status)

        val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // Cached only after it is stored, so a key is never handed out that is not persisted.
        if (!store.setData(fresh, service, account)) {
            throw Failure.Keychain(SecureStore.Status.UNAVAILABLE) // couldn't store
        }
        cached = fresh
        return fresh
    }

    sealed class Failure(message: String) : Exception(message) {
        class Keychain(status: SecureStore.Status) :
            Failure("The meetings key could not be read from the keychain ($status).")

        class Seal : Failure("The meeting could not be encrypted.")
    }
}
