package com.selbelor.meet.captions

import com.selbelor.meet.core.SecureStore

/** ElevenLabs API key kept in the secure store; an empty key counts as unset. */
object ElevenLabsKey {
    const val service = "com.selbelor.LucidMeet.elevenlabs"
    private const val account = "api-key"

    /**
     * Empty stored bytes read as unset, matching save, which deletes rather than storing an empty
     * key.
     */
    fun load(): String? = SecureStore.shared.data(service, account)?.decodeToString()?.ifEmpty { null }

    fun save(key: String?) {
        if (key.isNullOrEmpty()) SecureStore.shared.remove(service, account)
        else SecureStore.shared.setData(key.encodeToByteArray(), service, account)
    }

    /**
     * Reads the secure store on every access.
     */
    fun isSet(): Boolean = load() != null
}
