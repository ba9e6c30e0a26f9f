package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.SecureStore

/** Stores the pinned org-AI map state in the secure store; falls back
 *  to default pins when nothing is stored or the data can't be decoded. */
object OrgAIMapKeychain {
    const val service = "com.selbelor.LucidMeet.org-ai"
    const val account = "pins"

    fun load(store: SecureStore = SecureStore.shared): OrgAIMapPins {
        val d = store.data(service, account)
            ?: return OrgAIMapPins()
        return try {
            OrgPolicyKeychain.json.decodeFromString(
                OrgAIMapPins.serializer(),
                d.decodeToString(),
            )
        } catch (_: Exception) {
            OrgAIMapPins()
        }
    }

    fun save(pins: OrgAIMapPins, store: SecureStore = SecureStore.shared) {
        // Uses the same json instance as load, and each save replaces the whole entry.
        store.setData(
            ChatE2EE.s(OrgPolicyKeychain.json.encodeToString(OrgAIMapPins.serializer(), pins)),
            service, account,
        )
    }

    fun wipe(store: SecureStore = SecureStore.shared) {
        store.removeAll(service)
    }
}
