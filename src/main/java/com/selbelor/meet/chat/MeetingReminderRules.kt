package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatMeeting
import java.time.Instant

/**
 * Which meetings should still get a reminder scheduled: not canceled, reminder time still ahead,
 * and organized by or accepted (or tentatively accepted) by [me], soonest first.
 */
object MeetingReminderRules {
    /**
     * Five minutes in seconds, matching meeting.start.
     */
    const val lead = 5.0 * 60
    const val prefix = "mtg-remind-"
    const val maxCount = 50

    fun due(
        meetings: List<ChatMeeting>,
        me: String,
        now: Instant,
    ): List<ChatMeeting> {
        // Fractional seconds: 1_700_000_000_500 ms gives 1_700_000_000.5.
        val nowSeconds = now.toEpochMilli() / 1000.0
        return meetings
            .filter { meeting ->
                if (meeting.canceled != null) return@filter false
                // A meeting whose reminder time is exactly now is skipped, as is one already
                // started.
                if (meeting.start - lead <= nowSeconds) return@filter false
                if (meeting.organizer == me) return@filter true
                val response = meeting.response(me)
                response == "accept" || response == "tentative"
            }
            .sortedWith { a, b ->
                if (a.start == b.start) a.id.compareTo(b.id) else a.start.compareTo(b.start)
            }
            .take(maxCount)
    }
}
