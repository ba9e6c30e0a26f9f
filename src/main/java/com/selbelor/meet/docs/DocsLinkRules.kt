package com.selbelor.meet.docs

import com.selbelor.meet.chat.characterCount
import java.util.Locale

// The scheme allowlist for docs hyperlinks. The screen refuses any href
// that does not pass, so this is a scheme + shape check.
//
// stable: 0
object DocsLinkRules {
    val schemes = listOf("https:", "mailto:", "lucid:")

    // The trimmed href if it passes (length-capped, free of control and
    // whitespace characters, with an allowlisted scheme), else null.
    fun ok(href: String): String? {
        val t = href.trimmedWhitespace()
        if (t.isEmpty() || t.characterCount() > DocsLimits.linkMax) return null
        // Reject any control character or whitespace anywhere, checked over
        // code points so astral chars are not seen as surrogates.
        if (t.codePoints().anyMatch { it < 0x20 || it == 0x7F || isWhitespaceOrNewline(it) }) return null
        // The scheme is the prefix before the first ":".
        val colon = t.indexOf(':')
        if (colon < 0) return null
        val scheme = t.substring(0, colon)
        // The scheme must start with an ASCII letter; every other char is an
        // ASCII letter, digit, or one of "+-.".
        val first = scheme.firstOrNull() ?: return null
        // isLetter also accepts non-ASCII letters, so the code check keeps the first character
        // ASCII. For example, "é" fails.
        if (!first.isLetter() || first.code >= 0x80) return null
        if (scheme.any { !((it.isLetter() && it.code < 0x80) || (it.isDigit() && it.code < 0x80) || it in "+-.") }) return null
        // Compare the lowercased scheme against the allowlist.
        val lowered = scheme.lowercase(Locale.ROOT).let { "$it:" }
        if (lowered !in schemes) return null
        // https needs an authority: "//" followed by something that is not
        // another separator.
        if (lowered == "https:") {
            val tail = t.substring(lowered.length)
            if (!tail.startsWith("//")) return null
            when (tail.getOrNull(2)) {
                null, '/', '?', '#' -> return null
                else -> {}
            }
        }
        return t
    }
}
