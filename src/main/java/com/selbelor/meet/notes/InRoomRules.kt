package com.selbelor.meet.notes

import com.selbelor.meet.callui.CallFormat
import java.time.Duration
import java.time.Instant

/**
 * The pure policy behind in-room transcription: when the open line must close on a
 * timer, and which noise transcriptions are dropped before they reach the transcript
 * or to-dos.
 *
 * A turn closes on a pause, a maximum length, or a maximum span.
 */
object InRoomRules {
    /** Seconds without a new transcription that closes the open line. */
    const val silence: Double = 1.2

    /** The longest any one line may run before it closes. */
    const val maxLine: Double = 30.0

    /** The longest any one turn may cover before its to-dos close. */
    const val taskLimit: Double = 50.0

    /**
     * Seconds after a transient speech-service failure before capture tries listening again.
     */
    const val retryAfter: Double = 1.0

    /**
     * Whether the open line should close and turn over.
     *
     * Close while there is unsaved text and the speaker has gone quiet ([silence]), or on
     * length ([maxLine]) or span ([taskLimit]).
     */
    fun closeNow(
        pending: String,
        lastChange: Instant,
        lineStarted: Instant?,
        taskStarted: Instant,
        now: Instant,
    ): Boolean {
        // Silence counts only while there is unsaved text. For example, a last change at 10.0 s
        // closes the line at 11.2 s.
        if (pending.isNotEmpty() && seconds(lastChange, now) >= silence) return true
        // A null lineStarted means no line is open, so the length check is skipped.
        if (lineStarted != null && seconds(lineStarted, now) >= maxLine) return true
        // Applies with or without pending text, so a turn closes after 50 seconds even mid-speech.
        if (seconds(taskStarted, now) >= taskLimit) return true
        return false
    }

    /**
     * Whether a finalized transcription carries real content. Drops empty text, text of
     * only whitespace or punctuation, and common filler transcriptions.
     */
    fun keep(text: String): Boolean {
        // Only the ends are trimmed. "Um..." matches "um", but "uh, um" is kept.
        val s = text.lowercase().trim { it.isWhitespace() || it.isPunctuation() }
        if (s.isEmpty()) return false
        if (s in noise) return false
        return true
    }

    // Unicode punctuation, so a bracketed or curly-quoted filler is dropped the same as an ASCII one.
    internal fun Char.isPunctuation(): Boolean =
        when (Character.getType(this)) {
            Character.CONNECTOR_PUNCTUATION.toInt(), Character.DASH_PUNCTUATION.toInt(),
            Character.START_PUNCTUATION.toInt(), Character.END_PUNCTUATION.toInt(),
            Character.OTHER_PUNCTUATION.toInt(), Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
            Character.FINAL_QUOTE_PUNCTUATION.toInt(),
            -> true
            else -> false
        }

    /** The note recorded in the transcript when capture stops on its own. */
    fun pausedNote(reason: String): String = "Recording paused: $reason."

    /** The note recorded in the transcript when capture picks back up. */
    fun resumedNote(after: Double): String {
        val now = Instant.now()
        // A negative pause counts as zero. For example, 1.5 becomes a start 1,500,000,000
        // nanoseconds before now.
        val started = now.minusNanos((after.coerceAtLeast(0.0) * 1_000_000_000).toLong())
        val length = CallFormat.duration(started, now)
        return "Recording resumed after a $length pause."
    }

    /**
     * The gap in fractional seconds. It is negative when to is before from.
     */
    private fun seconds(
        from: Instant,
        to: Instant,
    ): Double = Duration.between(from, to).toNanos() / 1_000_000_000.0

    // Filler transcriptions the recognizer reports in place of actual speech.
    private val noise: Set<String> =
        setOf(
            "thank you",
            "thanks for watching",
            "thank you for watching",
            "bye",
            "you",
            "uh",
            "um",
            "hmm",
            "mm",
            "so",
            "okay",
            "oh",
            "ah",
        )
}
