/*
 * Holds one serializable journal record whose byte array u is written as Base64 and compared by
 * content.
 */
package com.selbelor.meet.docs

import com.selbelor.meet.chate2ee.Base64Bytes
import kotlinx.serialization.Serializable

@Serializable
data class DocsJournalEntry(
    val jid: Long,
    val g: Long,
    @Serializable(with = Base64Bytes::class) val u: ByteArray,
) {
    /**
     * A data class's default equality would compare u by reference, so the arrays are compared
     * element by element here.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is DocsJournalEntry) return false
        return other.jid == jid && other.g == g && other.u.contentEquals(u)
    }

    override fun hashCode(): Int {
        var result = jid.hashCode()
        result = 31 * result + g.hashCode()
        result = 31 * result + u.contentHashCode()
        return result
    }
}
