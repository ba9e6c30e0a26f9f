package com.selbelor.meet.call

/**
 * A double Escape guard: only a second press within 0.8 seconds of the first fires.
 */
class EscapeGate {
    private var last: Long? = null

    /** Record a press at [at] epoch-ms; true only on the second press inside 800ms, which also resets the gate. */
    fun press(at: Long): Boolean {
        val prior = last
        // Exactly 800ms apart does not fire; a time earlier than the last press gives a negative
        // gap, which does.
        if (prior != null && (at - prior) / 1000.0 < 0.8) {
            last = null
            return true
        }
        // A press that does not fire restarts the window from itself.
        last = at
        return false
    }
}
