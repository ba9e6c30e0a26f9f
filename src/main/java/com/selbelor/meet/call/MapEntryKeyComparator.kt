/*
 * Orders map entries by string key in natural ascending order.
 */
package com.selbelor.meet.call

private class MapEntryKeyComparator : Comparator<Map.Entry<String, Any?>> {
    override fun compare(a: Map.Entry<String, Any?>, b: Map.Entry<String, Any?>): Int = compareValues(a.key, b.key)
}
