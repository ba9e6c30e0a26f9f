/*
 * Holds one serializable chat message record whose byte payload is serialized through the
 * Base64Bytes serializer; equals and hashCode are overridden so two records with equal payload
 * bytes match even when they hold different array instances.
 */
package com.selbelor.meet.chate2ee

import kotlinx.serialization.Serializable

/// payload 用 Base64Bytes 编码。
@Serializable
data class ChatPlainRecord(
    var cid: String,
    var mid: String,
    var from: String,
    var device: String,
    var kind: ChatKind,
    var ref: String,
    var s: Long,
    var e: Long,
    var c: Long,
    @Serializable(with = Base64Bytes::class) var payload: ByteArray,
    var verdict: ChatE2EEMark,
    var stored: Double,
    var series: String? = null,
) {
    // payload 按内容比较，而不是按数组引用
    override fun equals(other: Any?): Boolean =
        other is ChatPlainRecord &&
            other.cid == cid &&
            other.mid == mid &&
            other.from == from &&
            other.device == device &&
            other.kind == kind &&
            other.ref == ref &&
            other.s == s &&
            other.e == e &&
            other.c == c &&
            other.payload.contentEquals(payload) &&
            other.verdict == verdict &&
            other.stored == stored &&
            other.series == series

    /**
     * Hashes every other field as a list, multiplies by 31 and adds the payload's content hash, so
     * records that are equal give equal hashes; since the fields are var, changing one alters the
     * hash.
     */
    override fun hashCode(): Int =
        listOf(cid, mid, from, device, kind, ref, s, e, c, verdict, stored, series).hashCode() * 31 +
            payload.contentHashCode()
}
