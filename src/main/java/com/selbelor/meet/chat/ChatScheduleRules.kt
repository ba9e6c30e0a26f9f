package com.selbelor.meet.chat

import java.time.Instant

/// Pure scheduling rules as data.
object ChatScheduleRules {

    /// Send offered once due, until a day late.
    const val lateLimit: Double = 24 * 3600.0

    /// 60-second floor, then ~120 days.
    const val minAhead: Double = 60.0
    /**
     * 120 days × 86,400 seconds = 10,368,000 seconds.
     */
    const val maxAhead: Double = 120 * 24 * 3600.0

    /// Cap on scheduled items.
    const val maxItems: Int = 200

    /// The footnote shown with scheduling.
    const val footnote: String =
        "Sends from this phone. If Lucid is not open then, it sends when you " +
            "open Lucid (up to a day late)."

    /// The two notification strings.
    const val readyTitle: String = "Scheduled message ready"
    const val readyBody: String = "Open Lucid to send it"

    /// The late message's reason.
    const val lateReason: String =
        "This scheduled message is late. Send now or delete it."

    /// What to do with an item, decided from its state and now.
    enum class Step {
        wait,    // Not pending, or pending but not due yet.
        send,    // Due, within a day: send it now.
        late,    // Due, past a day: flag it, don't send.
    }

    /// True when [due] is at least [minAhead] and at most [maxAhead] seconds after [now].
    ///Anything else (already past, or too far ahead) is rejected.
    fun dueValid(due: Instant, now: Instant): Boolean {
        // Milliseconds become fractional seconds: a due 90,500 ms after now gives 90.5 and passes,
        // while 59,999 ms gives 59.999 and fails.
        val seconds = (due.toEpochMilli() - now.toEpochMilli()) / 1000.0
        return seconds >= minAhead && seconds <= maxAhead
    }

    /// The summary bar count line.
    fun barText(count: Int): String =
        "$count ${if (count == 1) "message" else "messages"} scheduled."

    /// The decision for one item.
    fun step(item: ChatScheduledItem, now: Double): Step {
        // A due exactly equal to now counts as due, not waiting.
        if (item.state != ChatScheduledItem.State.pending || item.due > now) return Step.wait
        // Exactly 24 hours late still sends; anything past that is late.
        return if (now - item.due <= lateLimit) Step.send else Step.late
    }

    /// The soonest pending due (null = none). Not pending → skipped.
    fun nextDue(items: List<ChatScheduledItem>): Double? =
        items.filter { it.state == ChatScheduledItem.State.pending }
            .minOfOrNull { it.due }
}
