package com.selbelor.meet.chate2ee

import com.selbelor.meet.AppLog

/**
 * Writes [line] to the app log; a failing log never disturbs the caller.
 */
internal fun chatE2EELog(line: String) {
    // Catching Throwable rather than Exception keeps even errors from the log away from the
    // caller.
    try {
        AppLog.write(line)
    } catch (_: Throwable) {
    }
}
