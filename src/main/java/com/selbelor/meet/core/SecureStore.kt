package com.selbelor.meet.core

import com.selbelor.meet.crypto.SecKey
import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * The keystore under the phone: data entries per service and account, and
 * keys per tag. One store is installed for the process and reached through
 * [shared].
 */
interface SecureStore {
    /** Where a key is held: StrongBox, the trusted environment, or software. */
    enum class KeySecurity { strongBox, trustedEnvironment, software }

    /** Outcome of a lookup: separates "no item" from an unavailable store. */
    class Lookup(val status: Status, val data: ByteArray?)

    /**
     * UNAVAILABLE is kept apart from NOT_FOUND, so a store that cannot be read is not mistaken for
     * an absent item.
     */
    enum class Status { SUCCESS, NOT_FOUND, UNAVAILABLE }

    /** The data of one account in a service, or null. */
    fun data(service: String, account: String): ByteArray? = lookup(service, account).data
    /**
     * lookup keeps the status. data() above returns null for both NOT_FOUND and UNAVAILABLE.
     */
    fun lookup(service: String, account: String): Lookup
    fun setData(data: ByteArray, service: String, account: String): Boolean
    fun remove(service: String, account: String)

    /** Removes every account inside a service. */
    fun removeAll(service: String)

    /** All accounts inside a service. */
    fun accounts(service: String): List<String>

    /** Keys per tag: makeKey makes the key of a tag, loadKey resolves a
     *  stored tag, keys() enumerates them, importKey stores a key supplied
     *  from outside, security tells where a key is held. */
    fun makeKey(tag: String, agreement: Boolean = false): SecKey
    fun importKey(tag: String, key: PrivateKey,
                  certificate: X509Certificate): SecKey
    fun loadKey(tag: String): SecKey?
    fun keys(): List<SecKey>
    fun security(tag: String): KeySecurity?
    fun deleteKey(tag: String)

    companion object {
        /** Service under which the CA certificates of the Meet roots are stored. */
        const val certificateService = "com.selbelor.LucidMeet.certificates"

        // This throws IllegalStateException until install has run.
        val shared: SecureStore
            get() = installed ?: error("SecureStore.install was not called")

        // Volatile, so a store installed on one thread is seen by readers on any other.
        @Volatile
        private var installed: SecureStore? = null

        /** Installs the store that [shared] returns. */
        fun install(store: SecureStore) {
            // A later install replaces the earlier store for every later read of shared.
            installed = store
        }
    }
}
