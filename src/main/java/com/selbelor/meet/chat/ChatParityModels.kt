package com.selbelor.meet.chat

/** Whether a code point is whitespace (including U+0085), a space, a control or a format character. */
fun chatIsSpaceOrControl(cp: Int): Boolean {
    if (cp == 0x85 || Character.isWhitespace(cp) || Character.isSpaceChar(cp)) return true
    val type = Character.getType(cp)
    return type == Character.CONTROL.toInt() || type == Character.FORMAT.toInt()
}

/** Trims leading and trailing whitespace (including U+0085 and space characters) by code point. */
fun chatTrim(s: String): String {
    var start = 0
    while (start < s.length) {
        val cp = s.codePointAt(start)
        // U+0085 is tested explicitly because neither isWhitespace nor isSpaceChar accepts it.
        // Control and format characters are not trimmed.
        if (cp != 0x85 && !Character.isWhitespace(cp) && !Character.isSpaceChar(cp)) break
        start += Character.charCount(cp)
    }
    var end = s.length
    // Stopping at `start` means an all-whitespace string trims to empty without being scanned
    // twice.
    while (end > start) {
        val cp = s.codePointBefore(end)
        if (cp != 0x85 && !Character.isWhitespace(cp) && !Character.isSpaceChar(cp)) break
        end -= Character.charCount(cp)
    }
    return s.substring(start, end)
}
