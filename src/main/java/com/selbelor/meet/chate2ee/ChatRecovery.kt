package com.selbelor.meet.chate2ee

object ChatRecovery {
    /** Recovery epochs held per series per device. */
    const val maxKeys = 4

    /** "device#16hex" — the group a recovery epoch belongs to. */
    fun series(device: String, key: ByteArray): String = "$device#" + ChatE2EE.hex(ChatE2EE.sha256(key)).take(16)

    /**
     * The recovery epoch list after adding [key] for a first epoch [first][kept].
     * Null = absorb (it's already first, or already held, or the cap is reached).
     */
    fun adding(key: ByteArray, first: ByteArray, kept: List<ByteArray>): List<ByteArray>? {
        if (key.contentEquals(first)) return null
        if (kept.any { it.contentEquals(key) }) return null
        // A new key is appended at the end, so epochs keep insertion order; with 4 already held, a
        // fifth is absorbed.
        if (kept.size < maxKeys) return kept + listOf(key)
        return null
    }

    /**
     * How to take introduced [key] for the series whose held epochs are [first][kept]: a new key becomes a
     * recovery epoch only when [membersOK] holds and a cap slot is free.
     */
    fun take(key: ByteArray, first: ByteArray, kept: List<ByteArray>, membersOK: () -> Boolean): ChatRestore.Take {
        if (key.contentEquals(first)) return ChatRestore.Take.same
        if (kept.any { it.contentEquals(key) }) return ChatRestore.Take.same
        // membersOK runs for every new key, even when the cap is already full.
        return if (membersOK() && kept.size < maxKeys) ChatRestore.Take.recovery else ChatRestore.Take.refused
    }

    /**
     * Open [first] for keys-record [device]; if that fails, try [recovery] in order. Returns the decoded
     * payload plus the series to credit — first → [device], a recovery key → its [series].
     */
    fun open(device: String, first: ByteArray, recovery: List<ByteArray>, open: (ByteArray) -> CJSON?): Opened? {
        // The first key is tried before any recovery key, so a payload both can open is credited
        // to the device itself.
        open(first)?.let { return Opened(it, device) }
        for (r in recovery) {
            open(r)?.let { return Opened(it, series(device, r)) }
        }
        return null
    }

    data class Opened(val payload: CJSON, val series: String)
}
