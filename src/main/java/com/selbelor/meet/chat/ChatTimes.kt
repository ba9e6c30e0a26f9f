package com.selbelor.meet.chat

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Pure time math for the chat composer's time sheets — deadlines, clear-at
 *  windows and reminders are always absolute instants computed here.
 *  Everything takes `now` and a zone so it's testable and correct across
 *  time zones. */
object ChatTimes {

    /** Weekday remapped so Sunday = 1 … Saturday = 7 (java.time is Monday = 1). */
    internal fun weekday(d: ZonedDateTime): Int = d.dayOfWeek.value % 7 + 1

    /**
     * The date and clock time are resolved by the zone's rules. A time in a DST gap moves later,
     * and one in an overlap takes the earlier offset.
     */
    private fun at(day: ZonedDateTime, hour: Int, minute: Int): Instant =
        day.toLocalDate().atTime(LocalTime.of(hour, minute)).atZone(day.zone).toInstant()

    /** 23:59:00 local on the same day as `now`. */
    fun endOfToday(now: Instant, zone: ZoneId): Instant =
        at(now.atZone(zone), 23, 59)

    /** 23:59:00 local on the coming Sunday (today, if today is Sunday). */
    fun endOfWeek(now: Instant, zone: ZoneId): Instant {
        val z = now.atZone(zone)
        // Sunday (1) gives 0, so today. Monday (2) gives 6, and Saturday (7) gives 1.
        val daysToSunday = (8 - weekday(z)) % 7
        return endOfToday(z.plusDays(daysToSunday.toLong()).toInstant(), zone)
    }

    /** 09:00 local the next calendar day. */
    fun tomorrowAt9(now: Instant, zone: ZoneId): Instant {
        // This is midnight plus one day. Only the resulting date matters, because at() sets the
        // clock.
        val tomorrow = now.atZone(zone).truncatedTo(ChronoUnit.DAYS).plusDays(1)
        return at(tomorrow, 9, 0)
    }

    /** 09:00 on the next Monday — never today, even if today is Monday. */
    fun nextMondayAt9(now: Instant, zone: ZoneId): Instant {
        val z = now.atZone(zone)
        // Monday (2) gives 0, which becomes 7 below. Sunday (1) gives 1, and Tuesday (3) gives 6.
        val delta = (9 - weekday(z)) % 7
        val target = z.truncatedTo(ChronoUnit.DAYS).plusDays((if (delta == 0) 7 else delta).toLong())
        return at(target, 9, 0)
    }

    /** Absolute expiry for a status; null for `.untilChanged`. */
    fun statusUntil(
        d: ChatStatusDuration,
        now: Instant,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Instant? = when (d) {
        // Null means the status never expires.
        ChatStatusDuration.untilChanged -> null
        ChatStatusDuration.minutes30 -> now.plusSeconds(60 * 30L)
        ChatStatusDuration.hour1 -> now.plusSeconds(60 * 60L)
        ChatStatusDuration.hours2 -> now.plusSeconds(60 * 60 * 2L)
        ChatStatusDuration.today -> endOfToday(now, zone)
        ChatStatusDuration.week -> endOfWeek(now, zone)
    }

    /** Absolute lifecycle end for a send; null for `.never`. */
    fun clearUntil(
        c: ChatClearAfter,
        now: Instant,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Instant? = when (c) {
        ChatClearAfter.never -> null
        ChatClearAfter.minutes30 -> now.plusSeconds(60 * 30L)
        ChatClearAfter.hour1 -> now.plusSeconds(60 * 60L)
        ChatClearAfter.hours4 -> now.plusSeconds(60 * 60 * 4L)
        ChatClearAfter.today -> endOfToday(now, zone)
        ChatClearAfter.week -> endOfWeek(now, zone)
    }

    /** True when a status until-deadline is inside the 1-minute–7-day window. */
    fun statusUntilValid(until: Instant, now: Instant): Boolean {
        // This is the difference in fractional seconds, so a past deadline is negative and fails.
        // Both bounds are inclusive: 60 s and 604800 s (7 days).
        val secs = (until.toEpochMilli() - now.toEpochMilli()) / 1000.0
        return secs in 60.0..604800.0
    }

    /** Absolute fire time for a schedule choice; null for `.custom`. */
    fun scheduleDue(
        c: ChatScheduleChoice,
        now: Instant,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Instant? = when (c) {
        ChatScheduleChoice.tomorrow -> tomorrowAt9(now, zone)
        ChatScheduleChoice.nextMonday -> nextMondayAt9(now, zone)
        ChatScheduleChoice.custom -> null
    }

    /** Absolute remind-me time for a reminder choice; null for `.custom`. */
    fun reminderDue(
        c: ChatRemindChoice,
        now: Instant,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Instant? = when (c) {
        ChatRemindChoice.minutes20 -> now.plusSeconds(60 * 20L)
        ChatRemindChoice.hour1 -> now.plusSeconds(60 * 60L)
        ChatRemindChoice.hours3 -> now.plusSeconds(60 * 60 * 3L)
        ChatRemindChoice.tomorrow -> tomorrowAt9(now, zone)
        ChatRemindChoice.nextMonday -> nextMondayAt9(now, zone)
        ChatRemindChoice.custom -> null
    }

    /** A message's clock time in the device's zone, e.g. "3:45 PM". */
    val messageClock: DateTimeFormatter
        get() = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())

    /** "3:45 PM" for today, "Fri 3:45 PM" otherwise. */
    fun untilWords(until: Instant, now: Instant, zone: ZoneId = ZoneId.systemDefault()): String {
        val z = until.atZone(zone)
        // "Today" means the same local date in `zone`, not within 24 hours.
        return if (z.toLocalDate() == now.atZone(zone).toLocalDate()) {
            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                .withLocale(Locale.getDefault()).format(z)
        } else {
            // This pattern uses a 12-hour clock in every locale. Only the weekday and AM/PM text
            // are localized.
            DateTimeFormatter.ofPattern("EEE h:mm a", Locale.getDefault()).format(z)
        }
    }
}

/** When the message was sent, from its epoch-second `ts`. */
val com.selbelor.meet.core.ChatMessage.createdAt: Instant
    get() = Instant.ofEpochMilli((ts * 1000).toLong())
