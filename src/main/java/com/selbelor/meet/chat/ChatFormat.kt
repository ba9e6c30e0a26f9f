/*
 * ChatFormat turns timestamps given as epoch seconds in a Double into display strings, using the
 * system time zone and default locale, and derives avatar initials and a palette color from a
 * string. All date helpers go through date/local, and listTime chooses between short time,
 * "Yesterday", weekday name and a four-digit-year numeric date.
 */
package com.selbelor.meet.chat

import androidx.compose.ui.graphics.Color
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

object ChatFormat {
    /**
     * Seconds are scaled to milliseconds and truncated, so 1.5 becomes 1500 ms and anything below
     * a millisecond is dropped.
     */
    private fun date(ts: Double): Instant = Instant.ofEpochMilli((ts * 1000).toLong())
    private fun local(ts: Double) = date(ts).atZone(ZoneId.systemDefault()).toLocalDate()

    private val colorPalette = listOf(
        Color(0xFF0A84FF), Color(0xFFBF5AF2), Color(0xFFFF9F0A), Color(0xFFFF375F),
        Color(0xFF40C8E0), Color(0xFF5E5CE6), Color(0xFF30D158), Color(0xFFAC8E68),
    )

    private fun shortTime(ts: Double): String =
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.getDefault())
            .format(date(ts).atZone(ZoneId.systemDefault()))

    private fun numericDate(ts: Double): String {
        // Always a four-digit year: widen "yy" to "yyyy" when the localized
        // SHORT pattern has no "yyyy".
        val locale = Locale.getDefault()
        var pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
            FormatStyle.SHORT, null, IsoChronology.INSTANCE, locale)
        if ("yyyy" !in pattern) {
            pattern = pattern.replace("yy", "yyyy")
        }
        return DateTimeFormatter.ofPattern(pattern, locale)
            .format(date(ts).atZone(ZoneId.systemDefault()))
    }

    /** Conversation-list timestamp. */
    fun listTime(ts: Double): String {
        // Zero or negative timestamps yield an empty string.
        if (ts <= 0) return ""
        val d = local(ts)
        val today = LocalDate.now()
        return when {
            d == today -> shortTime(ts)
            d == today.minusDays(1) -> "Yesterday"
            // This counts elapsed 24-hour periods from the current instant, not calendar days.
            Duration.between(date(ts), Instant.now()).toDays() < 7 ->
                DateTimeFormatter.ofPattern("EEEE", Locale.getDefault())
                    .format(date(ts).atZone(ZoneId.systemDefault()))
            else -> numericDate(ts)
        }
    }

    /** Per-message timestamp. */
    fun messageTime(ts: Double): String = shortTime(ts)

    fun dayHeader(ts: Double): String {
        val d = local(ts)
        val today = LocalDate.now()
        return when (d) {
            today -> "Today"
            today.minusDays(1) -> "Yesterday"
            else -> DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.getDefault()).format(d)
        }
    }

    fun initials(name: String): String {
        // Splitting on space, dot and @ turns "ann.lee@x" into ann, lee, x, which gives "AL"; a
        // blank name falls back to "?".
        val p = name.split(' ', '.', '@').filter { it.isNotEmpty() }
        // The first code point is taken so a surrogate pair stays whole.
        return p.take(2).joinToString("") { it.codePointAt(0).let { cp ->
            String(Character.toChars(cp)).uppercase() } }.ifEmpty { "?" }
    }

    fun color(key: String): Color {
        var h = 0L
        // The mask keeps h within 31 bits and non-negative, so the index is always 0–7; for "a",
        // 97 % 8 = 1 picks the second color.
        key.codePoints().forEach { c -> h = (h * 31 + c) and 0x7fffffff }
        return colorPalette[(h % colorPalette.size).toInt()]
    }
}
