package com.selbelor.meet.chat

import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.ChatPayload

/** Document-update validation rules and their user-facing messages. */
object ChatDocRules {
    const val missing = "Some edits to this canvas are missing"
    const val notVerified = "This edit could not be verified"
    const val readOnly =
        "Canvases and lists are read-only on this phone. Edit them on the desktop."
    const val clientLabel = "lucid-meet-doc-client-v1"

    /** First 32 bits of the sha256 over the length-prefixed identity fields. */
    fun clientID(cid: String, doc: String, device: String, g: Long): Long {
        val d = ChatE2EE.sha256(ChatE2EE.lp(listOf(
            ChatE2EE.s(clientLabel), ChatE2EE.s(cid), ChatE2EE.s(doc), ChatE2EE.s(device), ChatE2EE.u64(g))))
        // Reads the first four digest bytes big-endian, so bytes 01 02 03 04 give 0x01020304
        // (16909060); the result always lies in 0..4294967295.
        var v = 0L; for (i in 0 until 4) v = (v shl 8) or (d[i].toLong() and 0xFF); return v
    }

    /** Reject an update inserting under any foreign client ID. */
    fun check(update: YUpdate, cid: String, doc: String, device: String, g: Long) {
        val cl = clientID(cid, doc, device, g)
        // Every inserting client must equal this device's derived ID; an update inserting nothing
        // passes.
        for (cid2 in update.insertingClients) if (cid2 != cl) throw YjsError(notVerified, "foreign_client")
    }

    /** Full document-update gate; throws YjsError unless the bytes may apply.
     *  Returns the decoded update. */
    fun checkDoc(cid: String, doc: String, device: String, g: Long,
                 update: ByteArray, seenG: Long): YUpdate {
        // Shape and generation are checked before the bytes are decoded.
        if (!ChatE2EE.validCounter(g)) throw YjsError(notVerified, "shape")
        if (g < seenG) throw YjsError(notVerified, "lower_g")
        val dec = try { YUpdate.decode(update) } catch (e: YjsError) {
            // A too_large error keeps its own code; any other decode failure becomes malformed.
            throw if (e.code == "too_large") e else YjsError(notVerified, "malformed") }
        check(dec, cid, doc, device, g)
        return dec
    }

    /**
     * A null highest means no generation is known yet; an equal generation is accepted.
     */
    fun generationOK(g: Long, highest: Long?): Boolean = highest == null || g >= highest

    /** Decode a Y state vector (count, then per {client varUint, clock varUint}).
     *  A count larger than the input's byte size fails before looping. */
    fun decodeSV(data: ByteArray): Map<Long, Long> {
        val d = YDecoder(data)
        val m = LinkedHashMap<Long, Long>()
        val n = d.varUint()
        // Each entry needs at least two bytes, so a larger count cannot fit; this also keeps toInt
        // in range.
        if (n > data.size) throw YjsError(notVerified)  // impossible count
        repeat(n.toInt()) {
            val client = d.varUint()
            val clock = d.varUint()
            // duplicate client entries are invalid Yjs
            if (m.containsKey(client)) throw YjsError(notVerified)
            // Zero clocks are left out, as in mergedSV, so the two maps compare equal.
            if (clock > 0) m[client] = clock
        }
        // trailing bytes = malformed
        if (!d.done) throw YjsError(notVerified)
        return m
    }

    fun mergedSV(updates: List<YUpdate>): Map<Long, Long> {
        val m = LinkedHashMap<Long, Long>()
        for (u in updates) for (s in u.structs) {
            // Skip structs carry no content and do not advance the client's clock.
            if (s.kind == YStruct.Kind.skip) continue
            val end = s.id.clock + s.length
            if (end > (m[s.id.client] ?: 0L)) m[s.id.client] = end
        }
        return m
    }

    /** Does the declared snapshot state vector match the covered updates? */
    fun snapshotSVMatches(sv: ByteArray, covered: List<YUpdate>): Boolean {
        // An undecodable vector counts as a mismatch.
        val declared = try { decodeSV(sv) } catch (e: Exception) { return false }
        return mergedSV(covered) == declared
    }

    fun docID(ref: String): String? =
        if (ChatPayload.isDocRef(ref)) ref.substring(4) else null
}
