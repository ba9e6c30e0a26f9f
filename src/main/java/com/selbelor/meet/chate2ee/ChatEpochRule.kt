/*
 * These pure rules decide epochs; for example, next with current 4, high 7 and floor 5 gives 8.
 */
package com.selbelor.meet.chate2ee

object ChatEpochRule {
    fun next(current: Long, high: Long, floor: Long): Long = maxOf(current, high, floor) + 1

    fun foreign(e: Long, s: Long, mine: ChatMyEpoch?, haveKey: Boolean): Boolean {
        // Without an own epoch or its key, every envelope counts as foreign.
        if (mine == null || !haveKey) return true
        return e > mine.epoch || (e == mine.epoch && s < mine.started * 1000)
    }

    fun mustRotate(current: Long, floor: Long): Boolean = floor >= current
}
