package com.selbelor.meet.call

import kotlin.comparisons.compareValues

/** Sorts held keys by epoch number. */
class CallE2EEHoldComparator : Comparator<CallE2EE.HeldKey> {
    /**
     * Ascending by epoch; compareValues puts a null epoch before non-null ones.
     */
    override fun compare(o: CallE2EE.HeldKey, o1: CallE2EE.HeldKey) =
        compareValues(o.epoch, o1.epoch)
}
