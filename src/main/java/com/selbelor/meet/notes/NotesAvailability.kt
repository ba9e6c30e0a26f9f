package com.selbelor.meet.notes

/** Whether the on-device notes model can run, with the reason when it can't. */
sealed class NotesAvailability {
    data object Available : NotesAvailability()
    data class Unavailable(val why: String) : NotesAvailability()

    val isAvailable: Boolean get() = this == Available
    /**
     * Empty when available, since only Unavailable carries a reason.
     */
    val reason: String get() = (this as? Unavailable)?.why ?: ""
}
