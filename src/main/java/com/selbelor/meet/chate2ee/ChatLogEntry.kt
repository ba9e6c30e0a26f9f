/*
 * Models one membership-log entry that is signed over a canonical length-prefixed byte encoding.
 * signedBytes builds those bytes, hash digests them, and dict and from convert the entry to and
 * from a wire map. The rts field is in neither the signed bytes nor dict, yet from reads it and
 * equals compares it.
 */
package com.selbelor.meet.chate2ee

/** One signed membership-log entry. */
class ChatLogEntry(
    val seq: Long,
    val op: String,
    val by: String,
    val byDevice: String,
    val who: List<String>,
    val ts: Long,
    val prev: ByteArray,            // 32 bytes
    val kind: String = "",
    val bridgeable: Boolean = false,
    val admins: List<String> = emptyList(),
    val sig: String = "",
    val policy: ByteArray? = null
) {
    /**
     * Not part of signedBytes or dict, so the signature does not cover it.
     */
    var rts: Long = 0

    /** The byte list the signature covers. */
    fun signedBytes(cid: String): ByteArray {
        val parts = mutableListOf(
            ChatE2EE.s("lucid-meet-chat-member-v1"),
            ChatE2EE.s(cid),
            ChatE2EE.u64(seq), ChatE2EE.s(op), ChatE2EE.s(by),
            ChatE2EE.s(byDevice), ChatE2EE.u64(who.size.toLong())
        )
        // The who list is byte-sorted before encoding, so member order does not change the
        // signature, while the count written just before is the raw list size, duplicates
        // included.
        parts += ChatE2EE.byteSorted(who).map { ChatE2EE.s(it) }
        parts += listOf(ChatE2EE.u64(ts), prev, ChatE2EE.s(kind),
            ChatE2EE.s(if (bridgeable) "1" else "0"), ChatE2EE.u64(admins.size.toLong()))
        parts += ChatE2EE.byteSorted(admins).map { ChatE2EE.s(it) }
        // Only archive and unarchive append a policy part, and a null policy signs the same as an
        // empty array.
        if (op in policyOps) parts += (policy ?: ByteArray(0))
        return ChatE2EE.lp(parts)
    }

    /** SHA-256 of [signedBytes]. */
    fun hash(cid: String): ByteArray = ChatE2EE.sha256(signedBytes(cid))

    /** Wire dict form of this entry. */
    val dict: Map<String, Any> get() {
        val d = linkedMapOf<String, Any>(
            "seq" to seq, "op" to op, "by" to by, "by_device" to byDevice,
            "who" to who, "ts" to ts, "prev" to ChatE2EE.hex(prev), "sig" to sig
        )
        // The fields kind, bridgeable and admins go on the wire only for create and baseline,
        // though signedBytes covers them for every op. from reads them back as "", false and an
        // empty list when absent.
        if (op == "create" || op == "baseline") {
            d["kind"] = kind; d["bridgeable"] = bridgeable; d["admins"] = admins
        }
        // The policy field is written only for archive and unarchive, and only when policy is
        // non-null.
        if (op in policyOps) policy?.let { d["policy"] = ChatE2EE.hex(it) }
        return d
    }

    /**
     * prev and policy are compared by content, and rts is compared too. hashCode leaves both
     * arrays out, since a ByteArray inside a list hashes by identity.
     */
    override fun equals(other: Any?): Boolean =
        other is ChatLogEntry &&
            other.seq == seq && other.op == op && other.by == by &&
            other.byDevice == byDevice && other.who == who &&
            other.ts == ts && other.prev.contentEquals(prev) && other.kind == kind &&
            other.bridgeable == bridgeable && other.admins == admins &&
            other.sig == sig && other.rts == rts &&
            other.policy.contentEquals(policy)

    override fun hashCode(): Int =
        listOf(seq, op, by, byDevice, who, ts, kind, bridgeable, admins, sig, rts).hashCode()

    companion object {
        val ops = setOf("create", "baseline", "confirm", "add", "join", "leave",
            "remove", "admin", "unadmin", "archive", "unarchive", "link_app", "unlink_app")
        val policyOps = setOf("archive", "unarchive")

        fun from(value: Any?): ChatLogEntry? {
            val h = ChatWire.dict(value) ?: return null
            val seq = ChatWire.uint(h["seq"]) ?: return null
            val op = ChatWire.text(h["op"]) ?: return null
            val by = ChatWire.text(h["by"]) ?: return null
            val byDevice = ChatWire.text(h["by_device"]) ?: return null
            val who = ChatWire.texts(h["who"]) ?: return null
            val ts = ChatWire.uint(h["ts"], true) ?: return null
            // prev must be text that bytes32 accepts, and any failure makes from return null for
            // the whole entry.
            val prev = ChatWire.bytes32(ChatWire.text(h["prev"]) ?: return null) ?: return null
            val sig = ChatWire.text(h["sig"]) ?: return null
            // policy is optional, but a present key that fails to parse rejects the entry.
            val policy = if ("policy" in h)
                ChatWire.bytes32(ChatWire.text(h["policy"]) ?: return null) ?: return null
            else null
            val e = ChatLogEntry(
                seq, op, by, byDevice, who, ts, prev,
                ChatWire.text(h["kind"]) ?: "",
                ChatWire.bool(h["bridgeable"]) ?: false,
                ChatWire.texts(h["admins"]) ?: emptyList(),
                sig, policy)
            // rts is read when present and is 0 otherwise.
            e.rts = ChatWire.uint(h["rts"]) ?: 0
            return e
        }
    }
}
