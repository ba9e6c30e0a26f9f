/*
 * Pairs a byte-array key with a CJSON value and compares keys by content, since arrays otherwise
 * compare by identity.
 */
package com.selbelor.meet.chate2ee

class CJSONMember(val key: ByteArray, val value: CJSON) {
    override fun equals(other: Any?) =
        other is CJSONMember && other.key.contentEquals(key) && other.value == value

    override fun hashCode() = key.contentHashCode() * 31 + value.hashCode()

    override fun toString(): String = key.decodeToString() + "=" + value
}
