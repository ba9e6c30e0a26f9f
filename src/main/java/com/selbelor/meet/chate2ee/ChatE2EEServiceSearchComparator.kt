package com.selbelor.meet.chate2ee

/** Orders local search hits newest first. */
internal class ChatE2EEServiceSearchComparator : Comparator<ChatE2EEService.LocalHit> {
    /**
     * Passing b before a reverses the order, so larger ts sorts first.
     */
    override fun compare(a: ChatE2EEService.LocalHit, b: ChatE2EEService.LocalHit): Int =
        compareValues(b.ts, a.ts)
}
