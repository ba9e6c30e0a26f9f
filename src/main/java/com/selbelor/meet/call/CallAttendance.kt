/*
 * Turns an answer map into attendance sessions, works out per-person join statistics, and renders
 * a session as a CSV export with a matching filename. sessions() builds the sessions, newest start
 * first, and rows() orders one session's people. csv() then formats each person through firstJoin,
 * lastLeave, total, duration and roleWords, and passes every field through csvCell. Time values
 * are doubles in epoch milliseconds, printed in the given zone.
 */
package com.selbelor.meet.call

import java.text.Collator
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Derives attendance sessions and attendee rows from an answer, and exports
 * a session's attendance as CSV.
 */
object CallAttendance {
    // ---- derivation: sessions & attendee rows -------------

    fun sessions(answer: Map<String, Any?>): List<AttendanceSession> =
        (answer["sessions"] as? List<*> ?: emptyList<Any>())
            .mapNotNull { AttendanceSession.from(it) }
            .sortedByDescending { it.start }

    /**
     * Earliest join start, or null when the person has no joins.
     */
    fun firstJoin(p: AttendancePerson): Double? = p.joins.minByOrNull { it.start }?.start

    /** The last leave time; null without joins or while any join is still open. */
    fun lastLeave(p: AttendancePerson): Double? {
        if (p.joins.isEmpty() || p.joins.any { it.end == null }) return null
        // Every end is non-null here, so mapNotNull only narrows the type, and the result is the
        // latest end even when joins overlap.
        return p.joins.mapNotNull { it.end }.maxOrNull()
    }

    /**
     * An open join is measured to the session end, or to now while the session is open, and
     * negative spans count as zero. For example, start 1000 with no end and session end 4000 adds
     * 3000.
     */
    fun total(p: AttendancePerson, sessionEnd: Double?, now: Double): Double =
        p.joins.sumOf { max(0.0, (it.end ?: sessionEnd ?: now) - it.start) }

    fun roleWords(role: String): String = when (role) {
        "host" -> "Host"
        "guest" -> "Guest"
        "cohost" -> "Co-organizer"
        else -> "Attendee"
    }

    /**
     * Rounds to whole seconds, clamps negatives to zero and never wraps hours. For example,
     * 3,723,400 ms rounds to 3723 s and prints 1:02:03.
     */
    fun duration(ms: Double): String {
        val s = max(0L, (ms / 1000.0).roundToLong()).toInt()
        return "%d:%02d:%02d".format(Locale.US, s / 3600, s / 60 % 60, s % 60)
    }

    /**
     * Fractional milliseconds are truncated before formatting.
     */
    fun csvTime(ms: Double, timeZone: ZoneId = ZoneId.systemDefault()): String =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
            .withZone(timeZone)
            .format(Instant.ofEpochMilli(ms.toLong()))

    fun csvCell(value: String): String {
        // Defuse spreadsheet formulas a cell could start with.
        val v = if (value.isNotEmpty() && value[0] in "=+-@") "'$value" else value
        // The formula prefix is applied first, so -1,5 becomes '-1,5 and is then quoted. Inner
        // quotes are doubled, so a"b becomes "a""b".
        return if (v.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + v.replace("\"", "\"\"") + "\""
        } else v
    }

    val csvHeader: List<String> =
        listOf("Name", "Organization", "First join", "Last leave", "Total time", "Role")

    /**
     * Missing first join or last leave become empty cells.
     */
    fun csv(
        session: AttendanceSession,
        now: Double,
        timeZone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val header = csvHeader.joinToString(",") { csvCell(it) }
        val lines = rows(session).map { p ->
            listOf(
                p.shownName,
                p.org,
                firstJoin(p)?.let { csvTime(it, timeZone) }.orEmpty(),
                lastLeave(p)?.let { csvTime(it, timeZone) }.orEmpty(),
                duration(total(p, session.end, now)),
                roleWords(p.role),
            ).joinToString(",") { csvCell(it) }
        }
        // CRLF line endings plus a trailing break.
        return (listOf(header) + lines).joinToString("\r\n") + "\r\n"
    }

    /** People in first-join order, name tiebreak. */
    fun rows(session: AttendanceSession): List<AttendancePerson> {
        // Locale collation at secondary strength for the name tiebreak.
        val collator = Collator.getInstance().apply { strength = Collator.SECONDARY }
        // People without joins sort last because their first join counts as positive infinity.
        // Equal first joins fall back to the collator.
        return session.people.sortedWith { a, b ->
            val fa = firstJoin(a) ?: Double.POSITIVE_INFINITY
            val fb = firstJoin(b) ?: Double.POSITIVE_INFINITY
            if (fa == fb) collator.compare(a.shownName, b.shownName) else fa.compareTo(fb)
        }
    }

    // ---- export filename -------

    private fun isAlphanumeric(cp: Int): Boolean = when (Character.getType(cp)) {
        // Letters, marks and numbers of any script count, so accented and non-Latin titles keep
        // their text.
        Character.UPPERCASE_LETTER.toInt(),
        Character.LOWERCASE_LETTER.toInt(),
        Character.TITLECASE_LETTER.toInt(),
        Character.MODIFIER_LETTER.toInt(),
        Character.OTHER_LETTER.toInt(),
        Character.NON_SPACING_MARK.toInt(),
        Character.ENCLOSING_MARK.toInt(),
        Character.COMBINING_SPACING_MARK.toInt(),
        Character.DECIMAL_DIGIT_NUMBER.toInt(),
        Character.LETTER_NUMBER.toInt(),
        Character.OTHER_NUMBER.toInt(),
        -> true
        else -> false
    }

    /**
     * Produces "Attendance <cleaned title or room> yyyy-MM-dd HHmm.csv", stamped from the session
     * start.
     */
    fun fileName(
        room: String,
        session: AttendanceSession,
        timeZone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HHmm", Locale.US)
            .withZone(timeZone)
            .format(Instant.ofEpochMilli(session.start.toLong()))
        val raw = session.title ?: room
        // Any code point other than a letter, mark, number, space, hyphen or underscore becomes a
        // space.
        val cleaned = buildString {
            raw.codePoints().forEach { cp ->
                appendCodePoint(if (isAlphanumeric(cp) || cp == ' '.code || cp == '-'.code || cp == '_'.code) cp else ' '.code)
            }
        }
        // Collapses runs of spaces and trims the ends, so "Q3: plan" becomes "Q3 plan".
        var base = cleaned.split(' ').filter { it.isNotEmpty() }.joinToString(" ")
        // Length is counted in code points, so the cut never splits a surrogate pair. The cut can
        // leave a trailing space.
        if (base.codePointCount(0, base.length) > 60) {
            base = base.substring(0, base.offsetByCodePoints(0, 60))
        }
        // When cleaning leaves nothing, only the word Attendance stays.
        val name = if (base.isEmpty()) "Attendance" else "Attendance $base"
        return "$name $stamp.csv"
    }
}
