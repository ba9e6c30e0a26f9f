package com.selbelor.meet.chat

/**
 * One line of captions on screen at a time, cycling across the clip.
 *
 * The clip's duration is divided between the lines so they are timed to it; there is no
 * word-level alignment.
 */
object ClipCaptions {
    const val wordsPerLine: Int = 12

    data class Cue(
        val start: Double,
        val end: Double,
        val text: String,
    )

    /**
     * Split a transcript into timed lines.
     *
     * Breaks on sentence boundaries and on length, whichever comes first, so a line is something a
     * person says rather than something a character counter said.
     */
    fun cues(transcript: String, duration: Double): List<Cue> {
        /**
         * Splits on whitespace runs and drops the empty string that leading whitespace yields.
         */
        val words = transcript.split(Regex("\\s+")).filter { it.isNotEmpty() }
        /**
         * Empty transcript or non-positive duration gives no cues.
         */
        if (words.isEmpty() || duration <= 0) return emptyList()

        val lines = mutableListOf<String>()
        var line = mutableListOf<String>()
        for (word in words) {
            line.add(word)
            // A line ends at 12 words or at a word ending in '.', '?' or '!'.
            if (line.size >= wordsPerLine || word.endsWith(".") || word.endsWith("?") || word.endsWith("!")) {
                lines.add(line.joinToString(" "))
                line = mutableListOf()
            }
        }
        if (line.isNotEmpty()) lines.add(line.joinToString(" "))

        // Each line gets a share of the duration by its character count; the last one runs to the end.
        fun weight(s: String) = s.codePointCount(0, s.length)
        val total = lines.sumOf { weight(it) }.toDouble()
        var t = 0.0
        return lines.mapIndexed { i, text ->
            val len = if (i == lines.size - 1) duration else (weight(text) * duration / total + t)
            Cue(t, len, text).also { t = len }
        }
    }

    /** The line showing at [at] seconds into the clip. */
    fun text(cues: List<Cue>, at: Double): String? {
        // End is exclusive, so at == duration finds no line.
        return cues.firstOrNull { at >= it.start && at < it.end }?.text
    }
}
