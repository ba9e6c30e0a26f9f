/*
 * Models one wrapped per-device chat key and its wire form. The 32-byte key is sealed to a
 * recipient device key (DCK) under a key derived from an ephemeral key and length-prefixed info
 * bytes. A normal wrap binds the members hash, log head and optional `pols` into its signature. A
 * share copy is re-sent by another device of the recipient principal and is signed over a shorter
 * layout. `from` parses the wire map that `dict` emits, and sets `share`, `shareFrom`, `pols` and
 * `seq` after construction, so `signed` and `dict` depend on those mutable fields.
 */
package com.selbelor.meet.chate2ee

import com.selbelor.meet.chate2ee.ChatE2EE.b64
import com.selbelor.meet.chate2ee.ChatE2EE.hex
import com.selbelor.meet.chate2ee.ChatE2EE.lp
import com.selbelor.meet.chate2ee.ChatE2EE.randomBytes
import com.selbelor.meet.chate2ee.ChatE2EE.s
import com.selbelor.meet.chate2ee.ChatE2EE.u64
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey

class ChatWrap(
    val cid: String,
    val fromP: String,
    val fromD: String,
    val epoch: Long,
    val toP: String,
    val toD: String,
    val eph: ByteArray,
    val dckSHA256: ByteArray,
    val blob: ByteArray,
    val members: ByteArray,
    val head: ChatE2EE.Head,
    val ts: Long,
    val serial: String,
    val sig: String,
) {
    /// Optional policy entries; signed and sent only on non-share wraps.
    var pols: List<ByteArray>? = null
    /// Transport position (not authenticated).
    var seq: Long = 0
    /// True when this entry is a share copy.
    var share: Boolean = false
    /**
     * Device that sent a share copy; stays empty on non-share wraps, and `from` fills it from the
     * wire `from.device`.
     */
    var shareFrom: String = ""

    /**
     * Recomputed on each read from current fields; a share copy passes `shareFrom` as the sharing
     * device and leaves out `toP`, `members`, `head` and `pols`, so toggling `share` changes which
     * bytes a signature must cover.
     */
    val signed: ByteArray
        get() = if (share) shareSigBytes(cid, fromP, fromD, epoch, shareFrom, toD,
            eph, dckSHA256, blob, ts, serial)
        else sigBytes(cid, fromP, fromD, epoch, toP, toD, eph, dckSHA256, blob,
            members, head, ts, serial, pols)

    val dict: Map<String, Any>
        get() {
            // A linked map keeps insertion order, so keys serialize in the order listed here.
            val d = linkedMapOf<String, Any>(
                "cid" to cid,
                "from" to mapOf(
                    "principal" to fromP, "device" to fromD, "serial" to serial),
                "epoch" to epoch,
                "to" to mapOf(
                    "principal" to toP, "device" to toD),
                "eph" to b64(eph),
                "dck_sha256" to hex(dckSHA256),
                "blob" to b64(blob),
                "ts" to ts,
                "sig" to sig,
            )
            // A share copy is sent by a device of the recipient principal, so `from` is rewritten
            // to `toP`/`shareFrom` and the real author moves to `orig`; `from` reverses this.
            if (share) {
                d["share"] = true
                d["from"] = mapOf(
                    "principal" to toP, "device" to shareFrom, "serial" to serial)
                d["orig"] = mapOf("principal" to fromP, "device" to fromD)
            } else {
                d["members"] = hex(members)
                d["log_seq"] = head.seq
                d["log_hash"] = hex(head.hash)
                pols?.let { d["pols"] = it.map { b -> hex(b) } }
            }
            return d
        }

    /**
     * Arrays are compared by content, and the unsigned `seq` counts too, so two copies differing
     * only in transport position are unequal.
     */
    override fun equals(other: Any?): Boolean =
        other is ChatWrap && other.cid == cid && other.fromP == fromP && other.fromD == fromD
            && other.epoch == epoch && other.toP == toP && other.toD == toD
            && other.eph.contentEquals(eph) && other.dckSHA256.contentEquals(dckSHA256)
            && other.blob.contentEquals(blob) && other.members.contentEquals(members)
            && other.head == head && other.ts == ts && other.serial == serial && other.sig == sig
            && other.seq == seq && other.share == share && other.shareFrom == shareFrom
            && samePols(other.pols, pols)

    /**
     * Hashes only non-array fields, which equal objects share, so it stays consistent with
     * `equals`.
     */
    override fun hashCode(): Int =
        listOf(cid, fromP, fromD, epoch, toP, toD, ts, serial, sig, seq, share).hashCode()

    companion object {
        private fun samePols(a: List<ByteArray>?, b: List<ByteArray>?): Boolean {
            // A null list equals only another null list.
            if (a == null || b == null) return a == b
            return a.size == b.size && a.indices.all { a[it].contentEquals(b[it]) }
        }

        /// Info bytes binding author, recipient device, eph and DCK.
        fun info(cid: String, fromP: String, fromD: String, epoch: Long,
                 toP: String, toD: String, eph: ByteArray, dck: ByteArray): ByteArray =
            lp(listOf(s("lucid-meet-chat-wrap-v1"), s(cid), s(fromP), s(fromD), u64(epoch),
                s(toP), s(toD), eph, dck))

        /// Bytes signed for a wrap; `pols`, when non-null, is bound with its count.
        fun sigBytes(cid: String, fromP: String, fromD: String, epoch: Long,
                     toP: String, toD: String, eph: ByteArray, dckSHA256: ByteArray,
                     blob: ByteArray, members: ByteArray, head: ChatE2EE.Head,
                     ts: Long, serial: String, pols: List<ByteArray>? = null): ByteArray {
            // Order is part of the signed format; fields cannot be reordered without breaking
            // verification of existing signatures.
            val parts = mutableListOf(s("lucid-meet-chat-wrapsig-v1"), s(cid), s(fromP), s(fromD),
                u64(epoch), s(toP), s(toD), eph, dckSHA256, blob, members, u64(head.seq),
                head.hash)
            // A null `pols` adds nothing, while an empty list adds a zero count, so the two sign
            // differently.
            if (pols != null) {
                parts.add(u64(pols.size.toLong())); parts.addAll(pols)
            }
            parts.add(u64(ts)); parts.add(s(serial))
            return lp(parts)
        }

        /// `pols` wire value → list of 32-byte entries, or null unless every entry
        /// decodes and the entries are distinct and in ascending order.
        fun parsePols(value: Any?): List<ByteArray>? {
            // Returns null when the value is not a list of strings.
            val raw = ChatWire.texts(value) ?: return null
            val mapped = raw.mapNotNull { ChatWire.bytes32(it) }
            // Any entry that fails to decode as 32 bytes shortens `mapped`, rejecting the whole
            // list.
            if (mapped.size != raw.size) return null
            // Order and uniqueness are checked on the wire strings, not on the decoded bytes.
            if (raw != raw.sorted() || raw.toSet().size != raw.size) return null
            return mapped
        }

        /// Info bytes for sealing a share copy to the target device.
        fun shareInfo(cid: String, origP: String, origD: String, epoch: Long,
                      sharingD: String, toD: String,
                      eph: ByteArray, dck: ByteArray): ByteArray =
            lp(listOf(s("lucid-meet-chat-share-v1"), s(cid), s(origP), s(origD), u64(epoch),
                s(sharingD), s(toD), eph, dck))

        /// Bytes signed for a share copy; no members or head.
        fun shareSigBytes(cid: String, origP: String, origD: String, epoch: Long,
                          sharingD: String, toD: String, eph: ByteArray, dckSHA256: ByteArray,
                          blob: ByteArray, ts: Long, serial: String): ByteArray =
            lp(listOf(s("lucid-meet-chat-sharesig-v1"), s(cid), s(origP), s(origD), u64(epoch),
                s(sharingD), s(toD), eph, dckSHA256, blob, u64(ts), s(serial)))

        /// Wrap `key` for the DCK recipient.
        fun seal(key: ByteArray, esk: PrivateKey, recipientDCK: ByteArray, info: ByteArray,
                 nonce: ByteArray? = null): ByteArray {
            // Only 32-byte keys are wrapped, which `open` relies on when it checks the opened
            // size.
            if (key.size != 32) throw ChatE2EEError("bad key size")
            val ikm = ChatE2EE.wrapKey(esk, recipientDCK, info)
            // A caller-supplied nonce replaces the random 12 bytes, making the output repeatable.
            val n = nonce ?: randomBytes(12)
            // Output is nonce followed by the GCM output; the same `info` feeds both key
            // derivation and the seal call.
            return n + ChatE2EE.aesGcmSeal(key, ikm, n, info)
        }

        /// Unwrap with own DCK private + author's ephemeral pub.
        @Throws(ChatE2EEError::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
        fun open(blob: ByteArray, dckPrivate: PrivateKey, eph: ByteArray, info: ByteArray): ByteArray {
            // 60 = 12-byte nonce + 32-byte key + 16-byte GCM tag, matching what `seal` produces.
            if (blob.size != 60) throw ChatE2EEError("bad wrap size")
            // The derivation mirrors `seal`: own DCK private with the author's ephemeral public,
            // and the same `info`.
            val ikm = ChatE2EE.wrapKey(dckPrivate, eph, info)
            val key = ChatE2EE.aesGcmOpen(blob.copyOfRange(12, blob.size), ikm,
                blob.copyOfRange(0, 12), info)
            if (key.size != 32) throw ChatE2EEError("bad key size")
            return key
        }

        /// Wire → record (shape only); the inverse of [dict]. Records without `pols`
        /// decode with pols=null.
        fun from(value: Any?): ChatWrap? {
            // Each check returns null on a missing or mistyped field, so malformed input never
            // throws here.
            val w = ChatWire.dict(value) ?: return null
            val cid = ChatWire.text(w["cid"]) ?: return null
            val f = ChatWire.dict(w["from"]) ?: return null
            var fp = ChatWire.text(f["principal"]) ?: return null
            var fd = ChatWire.text(f["device"]) ?: return null
            // A null or empty serial is rejected.
            val ser = ChatWire.text(f["serial"]).takeIf { !it.isNullOrEmpty() } ?: return null
            val ts = ChatWire.uint(w["ts"]) ?: return null
            val t = ChatWire.dict(w["to"]) ?: return null
            val tp = ChatWire.text(t["principal"]) ?: return null
            val td = ChatWire.text(t["device"]) ?: return null
            val epoch = ChatWire.uint(w["epoch"]) ?: return null
            if (!ChatE2EE.validCounter(epoch)) return null
            val epk = ChatE2EE.unb64(ChatWire.text(w["eph"]) ?: return null) ?: return null
            // Ephemeral keys of any other length are rejected before use.
            if (epk.size != 97) return null
            val dck = ChatWire.bytes32(ChatWire.text(w["dck_sha256"]) ?: return null) ?: return null
            val blob = ChatE2EE.unb64(ChatWire.text(w["blob"]) ?: return null) ?: return null
            val sig = ChatWire.text(w["sig"]) ?: return null
            val share = ChatWire.bool(w["share"]) ?: false
            // Share copies keep these defaults, since they carry no members or log head.
            var mem: ByteArray = ChatE2EE.zeroHash
            var head: ChatE2EE.Head = ChatE2EE.Head.none
            var pols: List<ByteArray>? = null
            // `pols` is allowed only on non-share `dm:` or `ai:` wraps; non-share `ai:`
            // wraps require it.
            if (w.containsKey("pols")) {
                // For example, a non-share `dm:a` wrap with valid `pols` is accepted, while a
                // share copy carrying `pols`, or a cid with neither the `dm:` nor the ai form,
                // returns null.
                if (share || (!cid.startsWith("dm:") && !ChatE2EE.isAiCid(cid))) return null
                pols = parsePols(w["pols"]) ?: return null
            } else if (!share && ChatE2EE.isAiCid(cid)) {
                return null
            }
            if (!ChatE2EE.aiSenderOK(cid, fp)) return null
            if (!share) {
                mem = ChatWire.bytes32(ChatWire.text(w["members"]) ?: return null) ?: return null
                val seq = ChatWire.uint(w["log_seq"], true) ?: return null
                // 9,007,199,254,740,991 is 2^53 − 1, the largest integer a double holds exactly.
                if (seq > 9_007_199_254_740_991L) return null
                val lh = ChatWire.bytes32(ChatWire.text(w["log_hash"]) ?: return null) ?: return null
                head = ChatE2EE.Head(seq, lh)
            }
            // A share copy names the sharing device in `from` and the original author in `orig`.
            var orig = fp; var od = fd
            var shareFrom = ""
            if (share) {
                // A share must stay within one principal and move between devices: alice/d1 to
                // alice/d2 passes, while alice/d1 to alice/d1 or bob/d2 returns null.
                if (fp != tp || fd == td) return null
                val o = ChatWire.dict(w["orig"]) ?: return null
                // The wire `from` device is the sharing device; the author fields are then
                // replaced from `orig`.
                shareFrom = fd
                fp = ChatWire.text(o["principal"]) ?: return null
                fd = ChatWire.text(o["device"]) ?: return null
                orig = fp; od = fd
            }
            // The record stores the original author as `fromP`/`fromD`, which `shareSigBytes`
            // receives as `origP`/`origD`.
            val wrap = ChatWrap(cid, orig, od, epoch, tp, td, epk, dck, blob, mem, head,
                ts, ser, sig)
            wrap.share = share
            wrap.shareFrom = shareFrom
            wrap.pols = pols
            // `seq` is optional and defaults to 0; it is outside the signed bytes.
            wrap.seq = ChatWire.uint(w["seq"], true) ?: 0
            return wrap
        }
    }
}
