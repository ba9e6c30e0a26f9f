/*
 * Defines the clear-after choices; rawValue and id are both the case name, and title gives each
 * choice's display label.
 */
package com.selbelor.meet.chat

/** Clear-after choices; rawValue is the case name. */
enum class ChatClearAfter {
    never, minutes30, hour1, hours4, today, week;
    val rawValue: String get() = name
    val id: String get() = rawValue
    /**
     * The when has no else branch, so adding a case without a title fails to compile.
     */
    val title: String get() = when (this) {
        never -> "Never"
        minutes30 -> "30 minutes"
        hour1 -> "1 hour"
        hours4 -> "4 hours"
        today -> "Today"
        week -> "This week"
    }
}
