package com.selbelor.meet.docs

import com.selbelor.meet.chate2ee.Base64Bytes
import kotlinx.serialization.Serializable

/**
 * Wire form of one docs-accepted store row.
 */
@Serializable
data class DocsAcceptedRow(
    val mid: String,
    /** Base64-encoded on the wire. */
    @Serializable(with = Base64Bytes::class)
    val u: ByteArray,
    val e: Long,
    val c: Long,
) {
    // Compares the byte payload by content rather than by reference.
    override fun equals(other: Any?): Boolean =
        other is DocsAcceptedRow && other.mid == mid && other.u.contentEquals(u) && other.e == e && other.c == c

    /**
     * Hashes u by content, matching equals, so equal rows hash alike in sets and maps.
     */
    override fun hashCode(): Int = listOf(mid, e, c).hashCode() * 31 + u.contentHashCode()
}
