package com.selbelor.meet.docs

fun isWhitespaceOrNewline(cp: Int): Boolean = Character.isWhitespace(cp) || Character.isSpaceChar(cp) || cp == '\u0085'.code

// Trims leading and trailing whitespace by code point, including NEL (U+0085).
fun String.trimmedWhitespace(): String {
    var start = 0
    var end = length
    while (start < end) {
        val cp = codePointAt(start)
        if (!isWhitespaceOrNewline(cp)) break
        // Stepping by char count keeps surrogate pairs whole.
        start += Character.charCount(cp)
    }
    // Stopping at start makes an all-whitespace string return empty, and the indices never cross.
    while (end > start) {
        val cp = codePointBefore(end)
        if (!isWhitespaceOrNewline(cp)) break
        end -= Character.charCount(cp)
    }
    return substring(start, end)
}
