/*
 * Keeps secrets and EC key pairs in process memory behind the SecureStore interface. Secrets sit
 * in one map keyed by a (service, account) pair and keys in another keyed by tag. All methods
 * except security are synchronized on the instance, so one lock guards both maps. Secret bytes are
 * copied on the way in and out, so callers can't alter what is stored.
 */
package com.selbelor.meet.core

import com.selbelor.meet.crypto.SecKey
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec

/**
 * A pure-memory [SecureStore]: none of the persistence - secrets and keys live and
 * die with the process.
 */
class InMemorySecureStore : SecureStore {
    /**
     * Insertion-ordered, so accounts() lists accounts in first-stored order, and overwriting an
     * existing pair keeps its position.
     */
    private val items = linkedMapOf<Pair<String, String>, ByteArray>()
    private val keyMap = linkedMapOf<String, SecKey>()

    @Synchronized
    override fun lookup(service: String, account: String): SecureStore.Lookup {
        val d = items[service to account]
        // A missing pair yields NOT_FOUND with null data.
        return SecureStore.Lookup(if (d == null) SecureStore.Status.NOT_FOUND else SecureStore.Status.SUCCESS, d?.copyOf())
    }

    @Synchronized
    override fun setData(data: ByteArray, service: String, account: String): Boolean {
        items[service to account] = data.copyOf()
        return true
    }

    @Synchronized
    override fun remove(service: String, account: String) { items.remove(service to account) }

    @Synchronized
    override fun removeAll(service: String) {
        // Removing through the key view drops the matching entries from the map itself.
        items.keys.removeAll { it.first == service }
    }

    @Synchronized
    override fun accounts(service: String): List<String> =
        items.keys.filter { it.first == service }.map { it.second }

    @Synchronized
    override fun makeKey(tag: String, agreement: Boolean): SecKey {
        val gen = KeyPairGenerator.getInstance("EC")
        gen.initialize(ECGenParameterSpec("secp256r1"))
        val pair = gen.generateKeyPair()
        val key = SecKey(tag, pair.private, pair.public)
        // Reusing a tag replaces the earlier key.
        keyMap[tag] = key
        return key
    }

    /** Keeps an imported key, paired with the certificate's public key, in memory only. */
    @Synchronized
    override fun importKey(tag: String, key: PrivateKey, certificate: X509Certificate): SecKey {
        val k = SecKey(tag, key, certificate.publicKey)
        keyMap[tag] = k
        return k
    }

    @Synchronized override fun loadKey(tag: String): SecKey? = keyMap[tag]

    @Synchronized override fun keys(): List<SecKey> = keyMap.values.toList()

    @Synchronized override fun deleteKey(tag: String) { keyMap.remove(tag) }

    /**
     * Reports software for every tag, including unknown ones.
     */
    override fun security(tag: String): SecureStore.KeySecurity = SecureStore.KeySecurity.software
}
