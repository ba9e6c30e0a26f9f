package com.selbelor.meet.notes

import com.selbelor.meet.callui.CallFormat
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.serialization.Serializable

/**
 * One meeting: the room's name, who was there, the captioned words, the notes,
 * and every answer the assistant gave.
 */
@Serializable
data class MeetingRecord(
    val id: String,
    val room: String,
    @Serializable(with = SwiftDate::class) val started: Instant,
    /** Null while the meeting is still running. */
    @Serializable(with = SwiftDate::class) val ended: Instant? = null,
    val participants: List<String>,
    val lines: List<Line>,
    val notes: Notes? = null,
    val asked: List<Asked>,
    /** "room" marks an in-room meeting; any other value or null does not. */
    val kind: String? = null,
    /** Title and place, used for an in-room meeting. */
    val title: String? = null,
    val location: String? = null,
) {
    @Serializable
    data class Line(
        val id: String,
        val kind: String,
        val name: String,
        val mine: Boolean,
        val text: String,
        @Serializable(with = SwiftDate::class) val at: Instant,
    ) {
        /**
         * Your own lines get " (me)", so they stand out in the transcript.
         */
        val speaker: String get() = if (mine) "$name (me)" else name
    }

    @Serializable
    data class Asked(
        val id: String,
        val question: String,
        val answer: String,
        @Serializable(with = SwiftDate::class) val at: Instant,
    )

    @Serializable
    data class Notes(
        val summary: String,
        val keyPoints: List<String>,
        val decisions: List<String>,
        val actionItems: List<ActionItem>,
        val openQuestions: List<String>,
        /** True when the summary is the whole content. */
        val plain: Boolean,
        @Serializable(with = SwiftDate::class) val made: Instant,
        // How many transcript lines were left out from the start when the notes
        // were made. A positive number is shown in the notes text.
        val linesLeftOut: Int,
    ) {
        /** The notes as a person reads them. */
        val text: String get() {
            // A plain summary is returned as is, with no headings and no note about left-out
            // lines.
            if (plain) return summary
            val out = StringBuilder()
            if (summary.isNotEmpty()) out.append("Summary\n$summary\n")
            fun list(heading: String, items: List<String>) {
                if (items.isEmpty()) return
                // An empty list adds neither its heading nor a blank line, so sections never
                // appear empty.
                out.append("\n$heading\n" + items.joinToString("\n") { "- $it" } + "\n")
            }
            list("Key points", keyPoints)
            list("Decisions", decisions)
            list("Action items",
                actionItems.map { if (it.owner.isEmpty()) it.task else "${it.owner}: ${it.task}" })
            list("Open questions", openQuestions)
            // Zero or a negative count adds nothing.
            if (linesLeftOut > 0) {
                out.append("\n(Made from the most recent part of the meeting; the first $linesLeftOut lines did not fit.)\n")
            }
            return out.toString()
        }
    }

    @Serializable
    data class ActionItem(val owner: String, val task: String)

    /** True when this meeting's kind is [inRoomKind]. */
    val isInRoom: Boolean get() = kind == inRoomKind

    /** What to show in the list: the title for an in-room meeting, else the room. */
    val name: String
        get() = if (isInRoom && !title.isNullOrEmpty()) title
        else if (isInRoom) "Meeting in this room"
        else room

    /** Seconds the meeting lasted. A meeting still running counts up to now. */
    val duration: Double
        get() {
            // A running meeting reads the clock here, so two reads can differ. Millis are kept
            // before dividing, so 90,500 ms gives 90.5 seconds, not 90.
            val end = ended ?: Instant.now()
            return Duration.between(started, end).toMillis() / 1000.0
        }

    /**
     * The whole meeting as one text, for sharing - the notes, the questions, and
     * the transcript.
     */
    val shareText: String get() {
        val out = StringBuilder()
        // For an in-room meeting, name falls back to a fixed label when the title is missing or
        // empty.
        out.append(if (isInRoom) name else "Meeting in $room").append("\n")
        if (isInRoom && !location.isNullOrEmpty()) out.append("Where: $location\n")
        // A meeting still running is timed up to now.
        out.append(dateTime(started)).append(", ${CallFormat.duration(started, ended ?: Instant.now())}\n")
        if (participants.isNotEmpty()) out.append("People: ${participants.joinToString(", ")}\n")
        notes?.let { out.append("\n${it.text}\n") }
        if (asked.isNotEmpty()) {
            out.append("\nQuestions\n")
            asked.forEach { out.append("Q: ${it.question}\nA: ${it.answer}\n\n") }
        }
        if (lines.isNotEmpty()) {
            out.append("\nTranscript\n")
            lines.forEach { l ->
                val tag = if (l.kind == "chat") " (chat)" else ""
                out.append("[${clock(l.at)}] ${l.speaker}$tag: ${l.text}\n")
            }
        }
        return out.toString()
    }

    companion object {
        /** The kind value that marks an in-room meeting. */
        const val inRoomKind = "room"

        // The system's localized formatters.
        private val timeFormat: DateTimeFormatter =
            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        /**
         * Both formatters take the default locale once, when the companion is first used. The zone
         * is read again on each call.
         */
        private val dateFormat: DateTimeFormatter =
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)

        /** A clock time in the system's zone. */
        fun clock(d: Instant): String =
            timeFormat.format(d.atZone(ZoneId.systemDefault()))

        /** A full date and time, for the start of a meeting. */
        fun dateTime(d: Instant): String {
            // Date and time come from one zoned value, so they always agree on the day.
            val zoned = d.atZone(ZoneId.systemDefault())
            return "${dateFormat.format(zoned)} at ${timeFormat.format(zoned)}"
        }
    }
}
