/*
 * Compares two nullable byte arrays by content; two nulls count as equal.
 */
package com.selbelor.meet.docs

internal fun ByteArray?.contentEqualsOrNull(other: ByteArray?): Boolean {
    return if (this == null) other == null else (other != null && this.contentEquals(other))
}
