/*
 * Compares strings by how many characters they hold, counting each surrogate pair once, for
 * descending sorts.
 */
package com.selbelor.meet.chat

import kotlin.comparisons.compareValues

/** Longest first, by Unicode code-point count. */
internal class CodePointCountDescendingComparator : Comparator<String> {
    /**
     * b is measured first, so "abc" (3) sorts before "ab" (2), and equal counts return 0.
     */
    override fun compare(a: String, b: String): Int =
        compareValues(
            b.codePointCount(0, b.length),
            a.codePointCount(0, a.length),
        )
}
