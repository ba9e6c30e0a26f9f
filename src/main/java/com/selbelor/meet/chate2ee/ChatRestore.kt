package com.selbelor.meet.chate2ee

import com.selbelor.meet.call.E2EECrypto
import com.selbelor.meet.crypto.CertChain

/**
 * View logic for restore — what a keys record unlocks right now, expressed as keys-record raw ids.
 */
object ChatRestore {
    /** Upper bound on the restore set. */
    const val maxItems = 20000

    /** One locked epoch the restore set should decrypt. */
    class Item(val cid: String, val p: String, val d: String, val e: Long, val key: ByteArray)

    /**
     * The unlock set for the given channels, room channels excluded. Each record's main key comes first,
     * then — for records of device [to] only — its recovery keys in order. At most [max] items.
     */
    fun items(
        keys: Map<String, ChatKeyRecord>,
        recovery: Map<String, List<ByteArray>>?,
        cids: Set<String>,
        to: String,
        used: Map<String, Double> = emptyMap(),
        max: Int = maxItems,
    ): List<Item> {
        class Slot(val id: ChatE2EEState.KeyID, val raw: String, val rec: ChatKeyRecord, val at: Double)
        val slots = ArrayList<Slot>()
        for ((raw, rec) in keys) {
            /**
             * Raw ids that don't split into a key id are skipped.
             */
            val id = ChatE2EEState.splitKeyID(raw) ?: continue
            /**
             * Room channels are excluded even when listed in cids.
             */
            if (!id.cid.startsWith("room:") && id.cid in cids) {
                // Latest activity: the later of when the key was kept and when it was last used.
                val last = maxOf(rec.kept, used[raw] ?: 0.0)
                slots.add(Slot(id, raw, rec, last))
            }
        }
        // Most recently active first, then newest epoch, then by raw id.
        slots.sortWith(compareByDescending<Slot> { it.at }.thenByDescending { it.id.e }.thenBy { it.raw })
        val out = ArrayList<Item>()
        for (s in slots) {
            // The cap is checked before each main key. Recovery keys stop at the same cap, so a
            // record can keep its main key but lose some recovery keys.
            if (out.size >= max) break
            out.add(Item(s.id.cid, s.id.p, s.id.d, s.id.e, s.rec.key))
            if (s.id.d == to) {
                // A null recovery map or a record with no entry adds nothing beyond the main key.
                for (r in recovery?.get(s.raw) ?: emptyList()) {
                    if (out.size < max) out.add(Item(s.id.cid, s.id.p, s.id.d, s.id.e, r))
                    else break
                }
            }
        }
        return out
    }

    enum class Take { first, same, recovery, refused }

    /**
     * How to take an introduced epoch [key] against what's held: no first key yet makes it the first, a
     * held key is the same, a distinct epoch of your own device is a recovery epoch while a slot is free,
     * and anything else is refused.
     */
    fun take(key: ByteArray, first: ByteArray?, kept: List<ByteArray>, origD: String, myDevice: String): Take = when {
        // With no first key, any key becomes first, without looking at kept or the device.
        first == null -> Take.first
        first.contentEquals(key) -> Take.same
        kept.any { it.contentEquals(key) } -> Take.same
        origD != myDevice -> Take.refused
        // Both equality checks have already failed here, so this is non-null only while fewer than
        // maxKeys are kept.
        ChatRecovery.adding(key, first, kept) != null -> Take.recovery
        else -> Take.refused
    }

    /**
     * Open this device's own wrapped key for [device], first-then-recovery in order. Null when there is no
     * first key or nothing opens.
     */
    fun openOwn(device: String, first: ByteArray?, recovery: List<ByteArray>, open: (ByteArray) -> CJSON?): ChatRecovery.Opened? =
        if (first != null) ChatRecovery.open(device, first, recovery, open) else null

    /** The E2EE safety code of the certificate in [certDER], or "" when it can't be computed. */
    fun safetyCode(certDER: ByteArray): String = CertChain.certificate(certDER)?.let(E2EECrypto::safetyCode).orEmpty()
}
