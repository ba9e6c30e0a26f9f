/*
 * Records which conversation and device slots have been probed, using ChatEpochHigh's slot hash in
 * a string list. It also derives an epoch floor from this user's own earlier messages on the same
 * device.
 */
package com.selbelor.meet.chate2ee

object ChatEpochProbe {
    const val defaultsKey = "chatE2EEEpochProbed"

    fun done(cid: String, device: String, defaults: ChatDefaults): Boolean {
        return defaults.stringList(defaultsKey).contains(ChatEpochHigh.slot(cid, device))
    }

    fun mark(cid: String, device: String, defaults: ChatDefaults) {
        val list = defaults.stringList(defaultsKey)
        val slot = ChatEpochHigh.slot(cid, device)
        // A slot already in the list is skipped, so each slot is stored once.
        if (slot in list) return
        defaults.setStringList(defaultsKey, list + slot)
    }

    fun floor(
        rows: List<Map<String, Any?>>,
        me: String,
        device: String,
        isForeign: (ChatEnvelope) -> Boolean,
        verified: (row: Map<String, Any?>, envelope: ChatEnvelope) -> Boolean,
    ): Long {
        var floor = 0L
        for (row in rows) {
            if (row["from"] as? String != me) continue
            val envelope = ChatEnvelope.from(row["enc"]) ?: continue
            // The cheap checks run first, so the callbacks run only for rows that would raise the
            // floor. For example, qualifying epochs 3, 5, 4 give 5, and the 4 never reaches
            // isForeign or verified.
            if (envelope.d != device || envelope.e <= floor) continue
            if (!isForeign(envelope)) continue
            if (!verified(row, envelope)) continue
            floor = envelope.e
        }
        return floor
    }
}
