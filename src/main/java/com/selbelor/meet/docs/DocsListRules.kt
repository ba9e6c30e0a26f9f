package com.selbelor.meet.docs

import com.selbelor.meet.chat.characterCount
import com.selbelor.meet.chat.characterPrefix
import java.time.LocalDate
import java.util.Locale

/** List name rules. */
object DocsListRules {
    private val newlines = Regex("\\R")

    /**
     * Text clean-up. null means nothing but whitespace is left.
     */
    fun text(value: String): String? {
        // 1. Remove control characters (0x00-x08, 0x0B-0x1F, 0x7F).
        val buffer = StringBuilder()
        value.codePoints().forEach { cp ->
            when {
                cp <= 0x08 || (cp in 0x0B..0x1F) || cp == 0x7F -> {} // drop
                else -> buffer.appendCodePoint(cp)
            }
        }
        // 2. Chop to 2,000 letters.
        val cut = buffer.toString().characterPrefix(2000)
        // 3. Decide whether anything real is left. If there isn't, the name is blank.
        return if (cut.trimmedWhitespace().isEmpty()) null else cut
    }

    /**
     * Full date check. Format ok, and a real calendar date.
     */
    fun dateOK(value: String): Boolean {
        val parts = value.split("-")
        if (value.characterCount() != 10 || parts.size != 3) return false
        if (parts[0].length != 4 || parts[1].length != 2 || parts[2].length != 2) return false
        val year = parts[0].toIntOrNull() ?: return false
        val month = parts[1].toIntOrNull() ?: return false
        val day = parts[2].toIntOrNull() ?: return false
        if (year < 1) return false
        return try {
            LocalDate.of(year, month, day)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Turn a date back into its stored text. */
    fun dateText(date: LocalDate): String =
        String.format(Locale.ROOT, "%04d-%02d-%02d", date.year, date.monthValue, date.dayOfMonth)

    /** Read a stored date back into a date. */
    fun date(value: String): LocalDate? {
        if (!dateOK(value)) return null
        val parts = value.split("-").map { it.toInt() }
        return LocalDate.of(parts[0], parts[1], parts[2])
    }

    /**
     * Clean up a short one-line label (a column name or a select choice).
     *
     * Strip every control and every line break (not just the edges), then
     * collapse runs of whitespace into one space and trim, then chop to fit.
     */
    fun clean(value: String, max: Int): String {
        val noControl = StringBuilder()
        value.codePoints().forEach { cp ->
            if (cp < 32 || cp == 127) noControl.append(' ')
            else noControl.appendCodePoint(cp)
        }
        val words = ArrayList<String>()
        val word = StringBuilder()
        fun endWord() {
            if (word.isNotEmpty()) {
                words.add(word.toString())
                word.setLength(0)
            }
        }
        noControl.toString().codePoints().forEach { cp ->
            if (isWhitespaceOrNewline(cp)) endWord() else word.appendCodePoint(cp)
        }
        endWord()
        return words.joinToString(" ").characterPrefix(max)
    }

    /**
     * Turn a column form into a name, a type, and a clean choices list.
     */
    fun column(name: String, type: String, choices: String): Result<DocsColumnForm> {
        val cleanName = clean(name, 60)
        if (cleanName.isEmpty()) return Result.failure(DocsFormError("Name the column."))
        if (type !in DocsLimits.colTypes) return Result.failure(DocsFormError("Choose a type."))
        val kept = ArrayList<String>()
        if (type == "select") {
            val parts = newlines.split(choices, 0)
            for (raw in parts) {
                if (raw.isEmpty()) continue
                val option = clean(raw, 60)
                if (option.isEmpty() || kept.contains(option)) continue
                kept.add(option)
            }
            if (kept.isEmpty()) return Result.failure(DocsFormError("Add at least one choice."))
            if (kept.size > 50) return Result.failure(DocsFormError(DocsWords.choicesMax))
        }
        return Result.success(DocsColumnForm(cleanName, type, kept))
    }
}
