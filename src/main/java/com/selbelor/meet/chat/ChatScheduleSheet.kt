package com.selbelor.meet.chat

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/// Pure scheduling arithmetic.
object ChatScheduleSheet {

    /// The next :00 or :30 strictly after now. From another day's instant it returns that day at 9:00
    ///AM in the given zone instead.
    fun nextHalfHour(day: Instant? = null, zone: ZoneId = ZoneId.systemDefault()): Instant {
        val calendar = Instant.now().atZone(zone)
        if (day != null) {
            val picked = day.atZone(zone).toLocalDate()
            val today = calendar.toLocalDate()
            // A day that is today falls through to half-hour rounding, ignoring its own time of
            // day.
            if (picked != today) {
                // Another day plans at 9:00 AM.
                return picked.atTime(9, 0).atZone(zone).toInstant()
            }
        }
        val minute = calendar.minute
        // At 10:14 this adds 16 to reach 10:30, and at 10:30 it adds 30 to reach 11:00, so the
        // result is always later.
        val add = if (minute < 30) 30 - minute else 60 - minute
        return calendar.plusMinutes(add.toLong()).truncatedTo(ChronoUnit.MINUTES).toInstant()
    }

    /// A length in minutes, in friendly words.
    fun lengthWords(minutes: Int): String = when {
        minutes < 60 -> "$minutes minutes"
        minutes == 60 -> "1 hour"
        // Only 90 gets a half hour; 150 reads "2 hours".
        minutes == 90 -> "1.5 hours"
        else -> "${minutes / 60} hours"
    }
}
