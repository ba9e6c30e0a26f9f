package com.selbelor.meet.core

// Shared helpers for chat bridging. Organizations arrive shaped {id, label};
// the id is read verbatim. Every remote string passes through clean():
// non-string -> "", drop control and format characters (Unicode Cc/Cf,
// keeping \n), trim, cap to a character budget with a "..." suffix.
object ChatBridge {
    // Per-field caps.
    const val nameCap = 80
    const val labelCap = 80
    const val reasonCap = 200
    const val noticeCap = 500

    // Human name for a platform raw value; anything unknown reads as a generic
    // external app.
    fun platformName(platform: String): String = when (platform) {
        "gchat" -> "Google Chat"
        "slack" -> "Slack"
        "teams" -> "Teams"
        else -> "External app"
    }

    // Sanitize a foreign string for display: drop control and format
    // characters, trim, and cap to [limit] characters with a "..." suffix when
    // truncated. Non-strings read as "".
    fun clean(value: Any?, limit: Int): String {
        // Anything that is not a String, including numbers and null, becomes "" rather than a
        // stringified value.
        val scalars = (value as? String) ?: return ""
        val kept = buildString {
            var i = 0
            while (i < scalars.length) {
                val cp = scalars.codePointAt(i)
                // \n is Cc but must survive, or multi-line notices collapse.
                if (cp == 0x0A || !isControl(cp)) appendCodePoint(cp)
                // Step by 1 or 2 UTF-16 units, so supplementary characters are read whole.
                i += Character.charCount(cp)
            }
        }.trim()
        // Count and cut by code points so a surrogate pair is never split. For example, limit 3 on
        // "abcd" gives "abc...". The suffix is added beyond the cap.
        return if (kept.codePointCount(0, kept.length) > limit) {
            val end = kept.offsetByCodePoints(0, limit)
            kept.substring(0, end) + "..."
        } else {
            kept
        }
    }

    private fun isControl(cp: Int): Boolean {
        val type = Character.getType(cp)
        // Cf includes zero-width and bidirectional marks, so those are stripped too.
        return type == Character.CONTROL.toInt() || type == Character.FORMAT.toInt()
    }

    // Lenient decode of a remote organization ({id, label}). A missing or empty
    // id yields null; an empty label falls back to the cleaned id.
    fun org(value: Any?): ChatOrg? {
        val dict = value as? Map<String, Any?> ?: return null
        val id = dict.str("id")
        // The id is only checked for null or empty and is never cleaned. Only the fallback label
        // uses its cleaned form.
        if (id.isNullOrEmpty()) return null
        val label = clean(dict["label"], labelCap)
        return ChatOrg.from(mapOf("id" to id, "label" to if (label.isEmpty()) clean(id, labelCap) else label))
    }
}
