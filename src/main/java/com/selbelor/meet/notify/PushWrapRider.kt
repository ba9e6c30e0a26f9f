/*
 * Holds three byte arrays and compares them by content, since plain array equality only matches
 * the same instance.
 */
package com.selbelor.meet.notify

class PushWrapRider(val eph: ByteArray, val blob: ByteArray, val dckSHA256: ByteArray) {
    override fun equals(other: Any?) = other is PushWrapRider &&
        other.eph.contentEquals(eph) &&
        other.blob.contentEquals(blob) &&
        other.dckSHA256.contentEquals(dckSHA256)

    /**
     * Leaving dckSHA256 out is consistent with equals, because equal riders already share eph and
     * blob.
     */
    override fun hashCode() = eph.contentHashCode() * 31 + blob.contentHashCode()
}
