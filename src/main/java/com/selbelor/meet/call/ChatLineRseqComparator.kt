/*
 * Orders chat lines by rseq ascending; a missing rseq sorts as 0.
 */
package com.selbelor.meet.call

private class ChatLineRseqComparator : Comparator<ChatLine> {
    override fun compare(a: ChatLine, b: ChatLine): Int = compareValues(a.rseq ?: 0, b.rseq ?: 0)
}
