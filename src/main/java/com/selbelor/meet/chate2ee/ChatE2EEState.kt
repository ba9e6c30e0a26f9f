/*
 * Holds one serializable record of end-to-end chat state: maps keyed by string ids, timing values
 * and optional one-time repair flags. notifyExport reads items, keys and heads to build a
 * ChatNotifyExport with verified deletes, other devices' keys and their latest use time, the
 * highest epoch per cid|p|d, and the newest head hashes of "ch:" conversations. splitKeyID splits
 * key ids from the end because the cid part may itself contain "|". recheckRepeatedKeys changes
 * alarms and wrapAfter at most once, guarded by repeatedKeyRechecked.
 */
package com.selbelor.meet.chate2ee

import com.selbelor.meet.notify.NotifyCache
import kotlinx.serialization.Serializable

@Serializable
data class ChatE2EEState(
    var pins: Map<String, ChatPinnedConv> = emptyMap(),
    var heads: Map<String, ChatHeadRecord> = emptyMap(),
    var mine: Map<String, ChatMyEpoch> = emptyMap(),
    var keys: Map<String, ChatKeyRecord> = emptyMap(), // keyID -> key
    var items: Map<String, ChatPlainRecord> = emptyMap(),
    var lastS: Map<String, Long> = emptyMap(),
    var counters: Map<String, List<Long>> = emptyMap(),
    var alarms: Map<String, List<String>> = emptyMap(),
    var baselineAnswer: Map<String, Boolean> = emptyMap(),
    var knownDevices: Map<String, List<String>> = emptyMap(),
    var shareNotices: List<ChatShareNotice> = emptyList(),
    var wrapAfter: Long = 0,
    var historyShare: Boolean = false,
    var catchUp: Map<String, Long> = emptyMap(),
    var catchUpTS: Map<String, Long> = emptyMap(),
    var aiQueue: List<ChatAIQueued>? = null,
    var aiAfter: Long? = null,
    var ownEpochFloor: Map<String, Long>? = null,
    var membersRechecked: Boolean? = null,
    var recoveryKeys: Map<String, List<@Serializable(with = Base64Bytes::class) ByteArray>>? = null,
    var recoveryFetched: Boolean? = null,
    var membersLogRechecked: Boolean? = null,
    var repeatedKeyRechecked: Boolean? = null
) {

    // One-time local repair: drops the repeated-key alarm and resets wrapAfter.
    fun recheckRepeatedKeys(): Boolean {
        // A false result tells the caller that nothing was changed.
        if (repeatedKeyRechecked == true) return false
        val retained = LinkedHashMap<String, List<String>>()
        for ((id, reasons) in alarms) {
            retained[id] = reasons.filterNot {
                it == "Someone sent two different keys for the same part of this conversation. Messages that use them are not shown."
            }
        }
        // Conversations left with no reasons are removed from the map entirely.
        alarms = retained.filterValues { it.isNotEmpty() }
        wrapAfter = 0
        // Setting the flag makes every later call return false without touching state.
        repeatedKeyRechecked = true
        return true
    }

    data class KeyID(val cid: String, val p: String, val d: String, val e: Long)

    companion object {
        // cid itself contains separators; parse the last three fields from the end.
        fun splitKeyID(id: String): KeyID? {
            val parts = id.split("|")
            // Fewer than four fields cannot hold a cid plus three trailing fields. For example,
            // "a|b|P|D|7" gives cid "a|b", p "P", d "D" and e 7.
            if (parts.size < 4) return null
            // Parsing as unsigned rejects a leading minus sign, and values above Long.MAX_VALUE
            // wrap to negative when converted with toLong.
            val e = parts.last().toULongOrNull()?.toLong() ?: return null
            return KeyID(
                parts.subList(0, parts.size - 3).joinToString("|"),
                parts[parts.size - 3], parts[parts.size - 2], e
            )
        }
    }

    fun notifyExport(myDevice: String, headHashes: Int = 64): ChatNotifyExport {
        val out = ChatNotifyExport()
        // Latest send time (seconds) per cid|from|device|epoch.
        val keyWindow = HashMap<String, Double>()
        for (it in items.values) {
            val id = "${it.cid}|${it.from}|${it.device}|${it.e}"
            val cur = keyWindow[id] ?: 0.0
            // s is divided by 1000 to give seconds, so 1500 becomes 1.5.
            keyWindow[id] = maxOf(cur, it.s / 1000.0)
            if (it.kind == ChatKind.delete && it.verdict == ChatE2EEMark.verified && it.ref.isNotEmpty()) {
                out.deletes.add(ChatNotifyExport.Delete(it.cid, it.ref, it.s))
            }
        }
        for ((id, rec) in keys) {
            val p = splitKeyID(id) ?: continue
            // Keys belonging to this device are left out of the export.
            if (p.d == myDevice) continue
            // The exported time is the larger of rec.kept and the latest item time for the same
            // id, and 0.0 stands in when no item matched.
            out.keys.add(ChatNotifyExport.Key(id, p.cid, rec.key, maxOf(rec.kept, keyWindow[id] ?: 0.0)))
            val eKey = "${p.cid}|${p.p}|${p.d}"
            // Only the highest epoch seen for each cid|p|d is kept.
            out.epochs[eKey] = maxOf(out.epochs[eKey] ?: 0L, p.e)
        }
        // Chat heads: the newest `headHashes` hashes, keyed by 1-based position.
        for ((convID, head) in heads) {
            if (!convID.startsWith("ch:")) continue
            val stamps = LinkedHashMap<String, ByteArray>()
            val hs = head.hashes
            // With 100 hashes and headHashes 64, i runs from 36 to 99, giving positions "37" to
            // "100". With fewer hashes than headHashes, i starts at 0.
            for (i in maxOf(0, hs.size - headHashes) until hs.size) {
                // Hashes that unhex cannot decode are skipped, which leaves a gap in the
                // positions.
                ChatE2EE.unhex(hs[i])?.let { stamps["${i + 1}"] = it }
            }
            out.heads[convID] = NotifyCache.Head(head.seq, stamps)
        }
        return out
    }

}
