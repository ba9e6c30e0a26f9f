package com.selbelor.meet.call

/**
 * When built by AttendancePerson.from, start is always positive.
 */
data class AttendanceSpan(
    val start: Double,
    /// null for a still-open span.
    val end: Double?,
)
