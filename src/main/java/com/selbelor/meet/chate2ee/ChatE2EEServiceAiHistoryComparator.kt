package com.selbelor.meet.chate2ee

/** Orders AI history records newest first. */
internal class ChatE2EEServiceAiHistoryComparator : Comparator<ChatPlainRecord> {
    /**
     * Comparing o1 before o reverses the order, so larger s comes first.
     */
    override fun compare(o: ChatPlainRecord, o1: ChatPlainRecord): Int = compareValues(o1.s, o.s)
}
