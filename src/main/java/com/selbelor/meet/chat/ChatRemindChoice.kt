/*
 * Reminder presets, each paired with a fixed English display title.
 */
package com.selbelor.meet.chat

enum class ChatRemindChoice {
    minutes20, hour1, hours3, tomorrow, nextMonday, custom;

    /**
     * The case name doubles as raw value and id, so renaming a case changes both strings.
     */
    val rawValue: String
        get() = name

    val id: String
        get() = rawValue

    val title: String
        get() = when (this) {
            minutes20 -> "In 20 minutes"
            hour1 -> "In 1 hour"
            hours3 -> "In 3 hours"
            tomorrow -> "Tomorrow at 9:00 AM"
            nextMonday -> "Next Monday at 9:00 AM"
            custom -> "Custom..."
        }
}
