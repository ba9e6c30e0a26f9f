package com.selbelor.meet.chat

import java.util.Arrays

/**
 * An accepted document row: its key, `mid` and content bytes. Equality compares the bytes by content,
 * not by array reference.
 */
class ChatDocAccepted(val key: ChatDocRowKey, val mid: String, val u: ByteArray) {
    override fun equals(other: Any?): Boolean =
        other is ChatDocAccepted && other.key == key && other.mid == mid && other.u.contentEquals(u)

    /**
     * Hashes the bytes by content so equal rows always hash alike, as sets and maps need.
     */
    override fun hashCode(): Int =
        (key.hashCode() * 31 + mid.hashCode()) * 31 + u.contentHashCode()
}
