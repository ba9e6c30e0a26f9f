package com.selbelor.meet.chate2ee

/** Orders map entries by key, ascending. */
internal class ChatE2EEServiceKeepArchiveCurrentComparator : Comparator<Map.Entry<String, *>> {
    /**
     * Plain String comparison is case-sensitive and character by character, so "10" precedes "9".
     */
    override fun compare(o: Map.Entry<String, *>, o1: Map.Entry<String, *>): Int =
        compareValues(o.key, o1.key)
}
