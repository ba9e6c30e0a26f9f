/*
 * Keeps the highest epoch seen for each conversation and device, stored in one long map in
 * ChatDefaults under a hashed slot. raise only ever moves a stored value upward.
 */
package com.selbelor.meet.chate2ee

object ChatEpochHigh {
    const val defaultsKey = "chatE2EEEpochHigh"

    fun slot(cid: String, device: String): String {
        return ChatE2EE
            .hex(ChatE2EE.sha256(ChatE2EE.s("lucid-meet-epoch-high\n$device\n$cid")))
            .take(32)
    }

    fun get(cid: String, device: String, defaults: ChatDefaults): Long {
        return defaults.longMap(defaultsKey)[slot(cid, device)] ?: 0L
    }

    fun raise(cid: String, device: String, epoch: Long, defaults: ChatDefaults) {
        val map = defaults.longMap(defaultsKey).toMutableMap()
        val slot = slot(cid, device)
        // An equal or lower epoch leaves the map unwritten, so a stored value never decreases.
        if ((map[slot] ?: 0L) >= epoch) return
        map[slot] = epoch
        defaults.setLongMap(defaultsKey, map)
    }
}
