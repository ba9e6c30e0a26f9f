package com.selbelor.meet.docs

import com.selbelor.meet.chate2ee.Base64Bytes
import kotlinx.serialization.Serializable

/**
 * One batch record. The optional `merged` and `body` bytes are serialized as base64
 * through [Base64Bytes].
 */
@Serializable
data class DocsBatchRecord(
    val batch: Long,
    var first: Long,
    var last: Long,
    val g: Long,
    var state: State,
    @Serializable(with = Base64Bytes::class) var merged: ByteArray? = null,
    @Serializable(with = Base64Bytes::class) var body: ByteArray? = null,
) {
    /**
     * Enum constant names are the serialized form, so renaming a constant changes what persisted
     * records read back as.
     */
    @Serializable
    enum class State { forming, posted, done, refused }

    // data-class equality on a ByteArray property would be reference equality; compare by
    // content so a persisted-and-reloaded record round-trips equal.
    override fun equals(other: Any?): Boolean =
        other is DocsBatchRecord &&
            other.batch == batch &&
            other.first == first &&
            other.last == last &&
            other.g == g &&
            other.state == state &&
            other.merged.contentEqualsOrNull(merged) &&
            other.body.contentEqualsOrNull(body)

    /**
     * Leaves out the byte arrays so that records equal by content always hash equal; records
     * differing only in bytes share a hash.
     */
    override fun hashCode(): Int =
        listOf(batch, first, last, g, state).hashCode()
}
