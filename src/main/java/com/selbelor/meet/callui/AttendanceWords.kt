/*
 * Turns epoch-millisecond timestamps, passed as Double, into localized text in the device's time
 * zone, and builds short phrases for attendance sessions and head counts.
 */
package com.selbelor.meet.callui

import com.selbelor.meet.call.AttendanceSession
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

object AttendanceWords {
    /**
     * Any fractional milliseconds are cut off by truncating toward zero before conversion.
     */
    private fun local(ms: Double): ZonedDateTime =
        Instant.ofEpochMilli(ms.toLong()).atZone(ZoneId.systemDefault())

    fun time(ms: Double): String =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .format(local(ms))

    fun clock(ms: Double): String =
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(local(ms))

    // A session without an end is still running.
    fun span(s: AttendanceSession): String = s.end?.let { "${time(s.start)} to ${clock(it)}" }
        ?: "${time(s.start)}, still going"

    /**
     * Only exactly one takes the singular, so zero gives "0 people".
     */
    fun people(n: Int): String = if (n == 1) "1 person" else "$n people"
}
