package com.selbelor.meet.callui

/**
 * Countdown formatting.
 */
object CallCountdown {
    /** The countdown words: "58 s" under a minute, else "M:SS". Seconds are
     *  rounded up and never negative. */
    fun words(seconds: Double): String {
        // Example: 59.2 rounds up to 60 and shows "1:00"; -3.0 shows "0 s".
        val s = maxOf(0, kotlin.math.ceil(seconds).toInt())
        return if (s >= 60) "%d:%02d".format(s / 60, s % 60) else "$s s"
    }
}
