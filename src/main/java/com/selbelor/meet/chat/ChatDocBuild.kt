/*
 * Folds a message's canvas rows, both doc edits and docsnap snapshots, into a YDoc and reports the
 * outcome through the mutable fields of ChatDocBuild. build verifies doc rows in seq order,
 * collects snapshot client IDs, then either checks each valid snapshot against the edits it covers
 * or applies the latest one as a baseline before replaying the accepted edits. Notices, accepted
 * row keys, the baseline and the per-device generations are filled in along the way for callers to
 * carry over. uptoOf, upto and myGeneration compute per-device high-water keys and a device's next
 * generation.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.chate2ee.CJSON
import com.selbelor.meet.chate2ee.ChatKind
import com.selbelor.meet.chate2ee.ChatPC1Words
import com.selbelor.meet.chate2ee.ChatPayload

/** Result of folding a message's canvas edit rows: the content, the notices to show,
    and the verified edits and snapshot checks the callers carry over. */
class ChatDocBuild {
    var content: ChatDocContent = ChatDocContent()
    var notices: MutableList<String> = mutableListOf()
    /**
     * Set when a restore has no valid snapshot to start from, or when the YDoc still holds pending
     * updates after replay.
     */
    var missing = false
    /**
     * Counts doc rows lacking g or u, or failing verification for any reason other than too_large.
     */
    var refused = 0
    var accepted: List<ChatDocAccepted> = emptyList()
    var base: ByteArray? = null     // the restore baseline physical bytes, if any
    var baseUpto: List<ChatDocRowKey> = emptyList()
    /**
     * Highest g accepted per device; it is the seenG that myGeneration expects.
     */
    var seenG: Map<String, Long> = emptyMap()
    /**
     * Client IDs from the sv of every decodable docsnap row, whether or not that snapshot's update
     * is valid.
     */
    var svClients: MutableSet<Long> = mutableSetOf()
    var checks: MutableList<ChatDocSnapCheck> = mutableListOf()

    private class Verified(
        val row: ChatDocRowInput,
        val update: YUpdate,
        val size: Int,
        val data: ByteArray,
    )

    companion object {
        /** Folds the doc and docsnap rows of a message into the current canvas content.
            Doc rows are verified in seq order against the per-device generation seen so
            far. With `startsAtOne` every valid snapshot is checked against the earlier
            edits it claims to cover; otherwise the latest valid snapshot is applied as the
            restore baseline. All accepted edits are then applied, and notices report
            refused edits, mismatching copies, the size limit and missing edits. */
        fun build(
            cid: String,
            doc: String,
            rows: List<ChatDocRowInput>,
            startsAtOne: Boolean,
            name: (String) -> String,
        ): ChatDocBuild {
            val b = ChatDocBuild()
            val seen = mutableMapOf<String, Long>()
            val accepted = mutableListOf<Verified>()
            var failed = false
            // checkDoc gets the highest generation already accepted for the device, so the seq
            // order decides which rows count as earlier.
            for (r in rows.sortedBy { it.seq }) {
                if (r.kind != ChatKind.doc) continue
                val g = r.payload.get("g")?.counter
                val u = ChatPayload.base64(r.payload.get("u"))
                if (g == null || u == null) { b.refused += 1; continue }
                try {
                    val update = ChatDocRules.checkDoc(cid, doc, r.device, g, u, seen[r.device] ?: 0L)
                    // maxOf keeps the per-device generation from going down.
                    seen[r.device] = maxOf(seen[r.device] ?: 0L, g)
                    accepted.add(Verified(r, update, u.size, u))
                } catch (e: YjsError) {
                    // An oversized edit is dropped but not counted as refused; it gets its own
                    // notice instead.
                    if (e.code == "too_large") failed = true else b.refused += 1
                } catch (e: Exception) { b.refused += 1 }
            }
            if (b.refused > 0) b.notices.add("This edit could not be verified")
            if (failed) b.notices.add("This canvas is too large to change here.")
            b.seenG = seen
            b.accepted = accepted.map {
                ChatDocAccepted(ChatDocRowKey(it.row.device, it.row.e, it.row.c), it.row.mid, it.data)
            }

            for (s in rows) {
                if (s.kind != ChatKind.docsnap) continue
                val sv = ChatPayload.base64(s.payload.get("sv")) ?: continue
                val map = try { ChatDocRules.decodeSV(sv) } catch (e: Exception) { continue }
                b.svClients.addAll(map.keys)
            }

            // Only snapshots whose own sv matches their decoded update qualify, kept in seq order.
            val anchors = rows.filter { it.kind == ChatKind.docsnap }.sortedBy { it.seq }.mapNotNull { s ->
                val bytes = ChatPayload.base64(s.payload.get("u")) ?: return@mapNotNull null
                val sv = ChatPayload.base64(s.payload.get("sv")) ?: return@mapNotNull null
                val u = try { YUpdate.decode(bytes) } catch (e: Exception) { return@mapNotNull null }
                if (!ChatDocRules.snapshotSVMatches(sv, listOf(u))) return@mapNotNull null
                Verified(s, u, bytes.size, bytes)
            }
            val phys = YDoc()
            try {
                if (startsAtOne) {
                    for (c in anchors) {
                        val au = c.row.payload.get("upto")?.list ?: emptyList()
                        val auMap = mutableMapOf<String, Pair<Long, Long>>()
                        for (k in au) {
                            val t = k.list ?: continue
                            if (t.size != 3) continue
                            val dv = t[0].text ?: continue; val ep = t[1].integer ?: continue; val co = t[2].counter ?: continue
                            // If a device is listed twice in upto, its last entry wins.
                            auMap[dv] = Pair(ep, co)
                        }
                        // Edits covered by this snapshot: earlier in seq, from a device in upto,
                        // and with (e, c) no higher than that device's entry. With upto (d1, 2,
                        // 5), edit (d1, 2, 3) is covered and (d1, 3, 0) is not.
                        val later = accepted.filter { a ->
                            val pr = auMap[a.row.device]
                            a.row.seq < c.row.seq && pr != null && !keyLess(pr, Pair(a.row.e, a.row.c))
                        }
                        val sv = ChatPayload.base64(c.row.payload.get("sv"))
                        // The snapshot's sv must match exactly the covered edits. Only then is a
                        // check recorded, holding the edit bytes and the snapshot bytes.
                        if (sv != null && ChatDocRules.snapshotSVMatches(sv, later.map { a -> a.update })) {
                            b.checks.add(ChatDocSnapCheck(c.row.mid, c.row.from, later.map { it.data }, c.data))
                        } else {
                            b.notices.add(mismatch(name(c.row.from)))
                        }
                    }
                } else {
                    // The latest valid snapshot by seq becomes the baseline.
                    val pe = anchors.lastOrNull()
                    if (pe == null) {
                        b.missing = true
                        // Throwing skips the edit replay. The catch below absorbs it, and the
                        // missing notice is added after the try.
                        throw YjsError("Some edits to this canvas are missing")
                    }
                    phys.apply(pe.update, pe.size)
                    b.base = pe.data
                    b.baseUpto = upto(pe.row.payload)
                    b.notices.add(restored(name(pe.row.from), pe.row.ts))
                }
                // With startsAtOne the edits build the doc from empty; otherwise they are replayed
                // on top of the baseline.
                for (a in accepted) phys.apply(a.update, a.size)
            } catch (e: YjsError) {
                // Skips the notice if the verification pass already added it.
                if (e.code == "too_large" && !b.notices.contains("This canvas is too large to change here.")) {
                    b.notices.add("This canvas is too large to change here.")
                }
            } catch (e: Exception) { }
            if (phys.hasPending) b.missing = true
            if (b.missing) b.notices.add("Some edits to this canvas are missing")
            b.content = ChatDocContent.read(phys)
            return b
        }

        // lexicographic order on (epoch, counter)
        private fun keyLess(a: Pair<Long, Long>, b: Pair<Long, Long>): Boolean =
            if (a.first != b.first) a.first < b.first else a.second < b.second

        /** Highest (epoch, counter) per device over both lists, sorted by device, epoch, counter. */
        fun uptoOf(base: List<ChatDocRowKey>, rows: List<ChatDocRowKey>): List<ChatDocRowKey> {
            val high = LinkedHashMap<String, Pair<Long, Long>>()
            for (k in base + rows) {
                // Entries start at (0, 0), so a device whose only key is (0, 0) does not appear in
                // the result.
                val cur = high[k.device] ?: Pair(0L, 0L)
                if (keyLess(cur, Pair(k.e, k.c))) high[k.device] = Pair(k.e, k.c)
            }
            // Sorting by device, then epoch and counter, gives a stable order regardless of input
            // order.
            return high.map { (dv, p) -> ChatDocRowKey(dv, p.first, p.second) }
                .sortedWith(compareBy<ChatDocRowKey> { it.device }.thenBy { it.e }.thenBy { it.c })
        }

        fun mismatch(name: String) = "$name's copy of this canvas does not match. It was not used."
        fun restored(name: String, at: Double) = "Restored from $name's copy on ${ChatPC1Words.date(at)}"

        fun upto(payload: CJSON): List<ChatDocRowKey> =
            (payload.get("upto")?.list ?: emptyList()).mapNotNull {
                val t = it.list ?: return@mapNotNull null
                // Malformed upto entries are skipped rather than failing the whole list.
                if (t.size != 3) return@mapNotNull null
                ChatDocRowKey(t[0].text ?: return@mapNotNull null, t[1].integer ?: return@mapNotNull null, t[2].counter ?: return@mapNotNull null)
            }

        /** This device's next authorship generation: one above the highest generation
            (at most 1000 and above `seenG`) whose client ID is already in `svClients`;
            `seenG` + 1 when there is none. */
        fun myGeneration(cid: String, doc: String, device: String, seenG: Long, svClients: Set<Long>): Long {
            // With no snapshot client IDs, or seenG at or above 1000, there is nothing to scan.
            if (svClients.isEmpty() || seenG >= 1000) return seenG + 1
            var g = 1000L
            // Scans downward from 1000 to just above seenG. With seenG 3 and the client ID for g 5
            // present, it returns 6.
            while (g > seenG) {
                if (svClients.contains(ChatDocRules.clientID(cid, doc, device, g))) return g + 1
                g -= 1
            }
            return seenG + 1
        }
    }
}
