package com.selbelor.meet.notify

/**
 * Orders push levels as `off` < `mentions` < anything else, and picks the least
 * permissive of two.
 */
internal object NotifyLevel {

    fun rank(level: String): Int = when (level) {
        "off" -> 0
        "mentions" -> 1
        else -> 2
    }

    /**
     * Ties keep a; unrecognised levels rank above "mentions", so lowest("all", "mentions") is
     * "mentions".
     */
    fun lowest(a: String, b: String): String = if (rank(a) <= rank(b)) a else b
}
