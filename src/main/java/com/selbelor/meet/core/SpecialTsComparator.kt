/*
 * Orders maps by their ts entry descending; a missing or non-Double ts counts as 0.0.
 */
package com.selbelor.meet.core

internal class SpecialTsComparator<T> : Comparator<Map<String, Any?>> {
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        val tb = (b["ts"] as? Double) ?: 0.0
        val ta = (a["ts"] as? Double) ?: 0.0
        return tb.compareTo(ta)
    }
}
