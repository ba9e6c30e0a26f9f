package com.selbelor.meet.chate2ee

import kotlinx.serialization.Serializable

/** One queued AI exchange. [ref] names the grant to use; the payload blob is serialized as
 * base64 ([Base64Bytes]). */
@Serializable
data class ChatAIQueued(
    var mid: String,                             // this queue row's id
    var kind: ChatKind,
    var ref: String,                             // grant ref id
    @Serializable(with = Base64Bytes::class) var payload: ByteArray,
    var queued: Double                           // time the row was queued
) {
    /**
     * Arrays compare by identity by default, so the payload is compared by content here.
     */
    override fun equals(other: Any?): Boolean = other is ChatAIQueued &&
        other.mid == mid && other.kind == kind && other.ref == ref &&
        other.payload.contentEquals(payload) && other.queued == queued

    /**
     * Hashes the payload's content to stay consistent with equals.
     */
    override fun hashCode(): Int =
        listOf(mid, kind, ref, queued).hashCode() * 31 + payload.contentHashCode()
}
