/*
 * Stores the pin set as JSON in one secure-store entry and reads it back, falling back to empty
 * pins when the entry is absent or fails to decode.
 */
package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.SecureStore

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists [OrgPolicyPins] under a single secure-store entry. Tolerant of any
 * missing or unreadable entry: silently starts fresh.
 */
object OrgPolicyKeychain {
    /**
     * Unknown keys are skipped, so stored JSON with extra fields still decodes.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    const val service: String = "com.selbelor.LucidMeet.org-policies"
    const val account: String = "pins"

    fun load(store: SecureStore = SecureStore.shared): OrgPolicyPins {
        val data = store.data(service, account) ?: return OrgPolicyPins()
        return try { json.decodeFromString<OrgPolicyPins>(data.decodeToString()) } catch (_: Exception) { OrgPolicyPins() }
    }

    fun save(pins: OrgPolicyPins, store: SecureStore = SecureStore.shared) {
        val text = json.encodeToString(pins)
        store.setData(ChatE2EE.s(text), service, account)
    }

    fun wipe(store: SecureStore = SecureStore.shared) {
        // Removes every entry under the service, not just the pins account.
        store.removeAll(service)
    }
}
