/*
 * Lists the status timer durations; rawValue and id both return the constant name, and title gives
 * its display text.
 */
package com.selbelor.meet.chat

/** Status timer durations. */
enum class ChatStatusDuration {
    /**
     * Entries keep this declaration order.
     */
    untilChanged, minutes30, hour1, hours2, today, week;

    val rawValue: String
        get() = name

    val id: String
        get() = rawValue

    val title: String
        get() = when (this) {
            untilChanged -> "Until I change it"
            minutes30 -> "30 minutes"
            hour1 -> "1 hour"
            hours2 -> "2 hours"
            today -> "Today"
            week -> "This week"
        }
}
