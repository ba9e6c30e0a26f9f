package com.selbelor.meet.callui

import java.time.Duration
import java.time.Instant
import java.util.Locale

/** Pure call-surface formatting helpers. */
object CallFormat {
    /** m:ss / h:mm:ss elapsed from a start instant up to `now`. */
    fun duration(since: Instant?, now: Instant = Instant.now()): String {
        if (since == null) return "0:00"
        // A start after now clamps to zero rather than going negative.
        val total = maxOf(0L, Duration.between(since, now).seconds)
        val h = total / 3600; val m = (total / 60) % 60; val s = total % 60
        // Example: 3725 s gives "1:02:05".
        return if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, s)
        else "%d:%02d".format(Locale.ROOT, m, s)
    }

    /** Up to two uppercase initials, or "?" when there are none. */
    fun initials(name: String): String {
        // Splitting on '.' and '@' turns "a.b@c" into "AB".
        val parts = name.split(' ', '.', '@').filter { it.isNotEmpty() }
        val letters = parts.take(2)
            .joinToString("") { String(Character.toChars(it.codePointAt(0))) }.uppercase(Locale.ROOT)
        return letters.ifEmpty { "?" }
    }
}
