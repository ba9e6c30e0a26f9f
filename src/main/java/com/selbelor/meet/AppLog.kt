package com.selbelor.meet

import android.util.Log

/**
 * A diagnostic line that obeys the build.
 *
 * Lines go to `android.util.Log` at info level. When [debug] is off, only
 * the level before the first colon is written and the details are
 * replaced by `<private>`.
 */
object AppLog {
    /** Whether this build is allowed to put details on the device's log. */
    @Volatile
    var debug: Boolean = true

    fun write(line: String) {
        if (debug) {
            Log.i("LucidMeet", line)
            return
        }
        // Outside debug only the level survives. The details never reach the device log.
        val (level, _) = split(line)
        Log.i("LucidMeet", "$level: <private>")
    }

    /** The level and the details, at the first colon.
     *
     *  A line without a short lowercase level (letters, digits, dashes)
     *  before its first colon lands at `log`. */
    fun split(line: String): Pair<String, String> {
        val i = line.indexOf(':')
        if (i < 0) return "log" to line
        val head = line.substring(0, i)
        // "net: down" splits into net and down. "Net: down" is rejected for its capital and lands
        // at log. Heads up to 24 characters pass.
        val headVetted = head.isNotEmpty()
            && head.length < 25
            && head.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }
        if (!headVetted) return "log" to line
        // Only spaces are trimmed after the colon. Tabs stay in the details.
        return head to line.substring(i + 1).trimStart(' ')
    }
}
