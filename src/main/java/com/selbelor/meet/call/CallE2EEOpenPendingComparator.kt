package com.selbelor.meet.call

import kotlin.comparisons.compareValues

/** Sorts pending keys by epoch number. */
class CallE2EEOpenPendingComparator : Comparator<CallE2EE.PendingKey> {
    /**
     * Lowest epoch first; keys with equal epochs compare as equal.
     */
    override fun compare(o: CallE2EE.PendingKey, o1: CallE2EE.PendingKey) =
        compareValues(o.epoch, o1.epoch)
}
