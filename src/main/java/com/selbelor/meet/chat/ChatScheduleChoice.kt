package com.selbelor.meet.chat

/// The three scheduling presets, each with its display title.
enum class ChatScheduleChoice {
    tomorrow,
    nextMonday,
    custom,
    ;

    val rawValue: String get() = name

    /**
     * Renaming a case changes both rawValue and id, since both are its declared name.
     */
    val id: String get() = rawValue

    val title: String
        get() = when (this) {
            tomorrow -> "Tomorrow at 9:00 AM"
            nextMonday -> "Next Monday at 9:00 AM"
            custom -> "Custom time..."
        }
}
