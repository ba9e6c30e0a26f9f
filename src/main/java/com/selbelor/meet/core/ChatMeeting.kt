/*
 * Builds a meeting occurrence from a loosely typed map. It returns null when the input is not a
 * map, has no id, or has an unusable start. Times are seconds held as Doubles, and occurrence
 * fields override the series ones. The series start fills in a missing start or end. Getters
 * derive a per-occurrence id, millisecond times and an attendee's response from the stored fields.
 */
package com.selbelor.meet.core

import kotlin.math.abs

data class ChatMeeting(
    val meetingID: String, val room: String, val title: String, val description: String,
    val start: Double, val end: Double, val seriesStart: Double, val seriesEnd: Double,
    val recurrence: String, val organizer: String, val organizerName: String,
    val attendees: List<ChatAttendee>, val cohosts: List<String>, val canceled: Double?,
    val phone: ChatMeetingPhone? = null,
) {
    /**
     * Truncates the start to whole seconds, so meetingID "x" with start 90.7 gives "x@90", and
     * each occurrence of a series gets its own id.
     */
    val id get() = "$meetingID@${start.toLong()}"
    /**
     * Null when no attendee has that principal; with duplicates the first one wins.
     */
    fun response(of: String): String? = attendees.firstOrNull { it.principal == of }?.response
    /**
     * Converts seconds to milliseconds, truncating toward zero, so 1.2345 becomes 1234.
     */
    val startMillis get() = (start * 1000).toLong()
    val endMillis get() = (end * 1000).toLong()
    companion object {
        fun from(value: Any?): ChatMeeting? {
            val m = value as? Map<String, Any?> ?: return null
            val id = str(m, "id") ?: return null
            val occ = chatNumber(m["start"]) ?: 0.0
            val start = chatNumber(m["occurrence_start"]) ?: occ
            // Only finite starts within the exactly representable integer range of a Double are accepted
            if (!start.isFinite() || abs(start) > 9.007199254740992E15) return null
            return ChatMeeting(
                meetingID = id, room = str(m, "room") ?: id, title = str(m, "title") ?: "Meeting",
                description = str(m, "description") ?: "", start = start,
                end = chatNumber(m["occurrence_end"]) ?: (chatNumber(m["end"]) ?: occ),
                seriesStart = occ, seriesEnd = chatNumber(m["end"]) ?: occ,
                recurrence = str(m, "recurrence") ?: "none",
                organizer = str(dict(m, "organizer") ?: emptyMap(), "principal") ?: "",
                organizerName = str(dict(m, "organizer") ?: emptyMap(), "name") ?: (str(dict(m, "organizer") ?: emptyMap(), "principal") ?: ""),
                attendees = dicts(m, "attendees")?.map { a ->
                    ChatAttendee(str(a, "principal") ?: "", str(a, "name") ?: "", str(a, "response") ?: "none")
                } ?: emptyList(),
                cohosts = (m["cohosts"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList(),
                canceled = chatNumber(m["canceled"]),
                phone = ChatMeetingPhone.from(m["phone"]),
            )
        }
    }
}
