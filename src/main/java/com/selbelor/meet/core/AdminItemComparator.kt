/*
 * Sorts admin items by ts descending, so larger timestamps come first.
 */
package com.selbelor.meet.core

internal class AdminItemComparator<T> : Comparator<AdminItem> {
    override fun compare(a: AdminItem, b: AdminItem): Int {
        // newest first
        return compareValues(b.ts, a.ts)
    }
}
