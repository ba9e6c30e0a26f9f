package com.selbelor.meet.chat

import java.time.Instant
import kotlin.ranges.ClosedRange

/** Allowed ranges for deadlines picked on the calendar: schedules from
 *  90 seconds to 120 days ahead, reminders from 60 seconds to a year ahead. */
object ChatTimeSheet {
    /**
     * Both bounds come from the same `now`. 120 days is 10,368,000 s and 365 days is 31,536,000 s.
     */
    fun scheduleRange(now: Instant = Instant.now()): ClosedRange<Instant> =
        now.plusSeconds(90).rangeTo(now.plusSeconds(60L * 60 * 24 * 120))

    fun reminderRange(now: Instant = Instant.now()): ClosedRange<Instant> =
        now.plusSeconds(60).rangeTo(now.plusSeconds(60L * 60 * 24 * 365))
}
