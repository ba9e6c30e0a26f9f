package com.selbelor.meet.call

import com.selbelor.meet.core.StageNumber

/// One roster session of a meeting, with the people who attended it.
data class AttendanceSession(
    val id: String,              // the payload's `id`, or the start time as a whole number when missing
    val start: Double,           // > 0
    val end: Double?,            // null for a still-live session
    val meetingID: String?,      // the room id (null when absent or empty)
    val title: String?,          // the call subject (null when absent or empty)
    val people: List<AttendancePerson>,
) {
    companion object {
        /// Parses one attendance session, `null` when malformed or without a
        /// positive start. People that fail to parse are skipped.
        fun from(any: Any?): AttendanceSession? {
            val o = any as? Map<String, Any?> ?: return null
            val start = StageNumber.double(o["start"])
            if (start <= 0) return null // a session needs a positive start time
            // A missing or non-list people value keeps the session with an empty roster.
            val peopleRaw = o["people"] as? List<*> ?: emptyList<Any>()
            return AttendanceSession(
                id = (o["id"] as? String)?.takeIf { it.isNotEmpty() } ?: start.toLong().toString(),
                start = start,
                end = StageNumber.optional(o["end"]),
                meetingID = (o["meeting_id"] as? String)?.takeIf { it.isNotEmpty() },
                title = (o["title"] as? String)?.takeIf { it.isNotEmpty() },
                people = peopleRaw.mapNotNull { AttendancePerson.from(it) },
            )
        }
    }
}
