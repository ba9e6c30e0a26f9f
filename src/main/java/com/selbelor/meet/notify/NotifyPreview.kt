package com.selbelor.meet.notify

import com.selbelor.meet.chate2ee.CJSON

/**
 * The preview and privacy rules for notification text.
 */
object NotifyPreview {
    /** Default limit, in Unicode scalars, for a notification preview. */
    const val iosLimit = 300
    const val ellipsis = "..."

    /** The cleaned, trimmed display name, or [principal] when that is empty. */
    fun name(raw: String?, principal: String): String {
        val cleaned = trim(clean(raw ?: ""))
        // A name made only of refused or whitespace characters falls back to principal.
        return if (cleaned.isEmpty()) principal else cleaned
    }

    private fun scalars(s: String): IntArray = s.codePoints().toArray()

    private fun string(
        scalars: IntArray,
        from: Int = 0,
        to: Int = scalars.size,
    ): String = buildString {
        for (i in from until to) appendCodePoint(scalars[i])
    }

    /**
     * Strip control, bidi and zero-width characters, so a spoofed name or
     * preview cannot hide or reorder text.
     */
    fun clean(s: String): String =
        buildString(s.length) {
            // TAB and LF are kept so collapse later turns them into spaces. VT, FF and CR are
            // dropped here.
            s.codePoints().forEach { v -> if (!refused(v)) appendCodePoint(v) }
        }

    private fun refused(v: Int): Boolean =
        // bidi embeds/overrides
        v in 0x202A..0x202E ||
            // bidi isolates
            v in 0x2066..0x2069 ||
            // LRM, RLM
            v == 0x200E || v == 0x200F ||
            // Arabic letter mark
            v == 0x061C ||
            // zero-width space, non-joiner, joiner
            v in 0x200B..0x200D ||
            // word joiner
            v == 0x2060 ||
            // BOM
            v == 0xFEFF ||
            // C0
            v in 0..8 || v in 11..31 ||
            // noncharacters
            v == 0xFFFE || v == 0xFFFF

    private fun trim(s: String): String {
        val scalars = scalars(s)
        var start = 0
        var end = scalars.size
        while (start < end && isWhitespace(scalars[start])) start++
        while (end > start && isWhitespace(scalars[end - 1])) end--
        return string(scalars, start, end)
    }

    /** Newlines and runs become one space. From .whitespaces, not \s. */
    fun collapse(s: String): String =
        buildString(s.length) {
            var pendingSpace = false
            var wrote = false
            s.codePoints().forEach { v ->
                if (isWhitespace(v)) {
                    // A space is owed only after something was written and is emitted only before
                    // the next visible character, so leading and trailing whitespace vanish: " a
                    // \n b " becomes "a b".
                    if (wrote) pendingSpace = true
                } else {
                    if (pendingSpace) append(' ')
                    pendingSpace = false
                    wrote = true
                    appendCodePoint(v)
                }
            }
        }

    /** Counts Unicode scalars. */
    fun cut(
        text: String,
        limit: Int,
    ): String {
        val scalars = scalars(text)
        // The limit counts only the text's scalars. The ellipsis is added beyond it, so the output
        // can be limit + 3 scalars.
        if (scalars.size <= limit) return text
        // Prefer breaking at the last space before the limit, so not to split
        // a word.
        val cut = (limit - 1 downTo 0).firstOrNull { scalars[it] == ' '.code }
        // A space at index 0 is not used, since cutting there would leave nothing. With no usable
        // space the text breaks hard at limit, mid-word. For example, "hello world" at limit 8
        // finds the space at 5 and gives "hello...".
        val at = if (cut != null && cut > 0) cut else limit
        var stop = at
        // Drop whitespace before the cut so the ellipsis follows a visible character.
        while (stop > 0 && isWhitespace(scalars[stop - 1])) stop--
        return string(scalars, 0, stop) + ellipsis
    }

    /**
     * Rewrite "@<raw>" in the body to "@<display name>". Runs before [clean]
     * and [collapse]. Longest raw first so one id that prefixes another is not
     * clobbered. A member with no usable name in [names] keeps its "@<raw>".
     */
    fun mentionText(
        t: String,
        mentions: List<String>,
        names: Map<String, String>,
    ): String {
        var s = t
        // Take ids "ab" and "abc": "@abc" is rewritten first. Otherwise replacing "@ab" would turn
        // "@abc" into "@<name>c".
        for (raw in mentions.sortedByDescending { it.codePointCount(0, it.length) }) {
            // An empty id would make the pattern a bare "@" and rewrite every at sign.
            if (raw.isEmpty() || !s.contains("@$raw")) continue
            val name = name(names[raw], raw)
            s = s.replace("@$raw", "@$name")
        }
        return s
    }

    /**
     * The body a notification shows. Prefers the message text; a payload
     * with no text falls back to a tag for its files or poll, or to a generic
     * message tag.
     */
    fun text(
        payload: CJSON,
        limit: Int = iosLimit,
        names: Map<String, String> = emptyMap(),
    ): String {
        val raw = payload["m"]?.list?.mapNotNull { it.text } ?: emptyList()
        // Mentions are resolved first so display names get cleaned as well. Collapse runs last
        // because removing zero-width characters can leave whitespace runs side by side.
        val text = collapse(clean(mentionText(payload["t"]?.text ?: "", raw, names)))
        if (text.isNotEmpty()) {
            // A forward is marked by a prefix that is cut together with the body.
            val forwarded = payload["fw"]?.isObject == true
            // The prefix counts toward the limit.
            return cut(if (forwarded) "Forwarded: $text" else text, limit)
        }
        // No text: a clip is told by its "k" marker before the MIME-prefix
        // check.
        val files = (payload["f"]?.list ?: emptyList()).filter { it.isObject }
        if (files.size == 1) {
            val f = files[0]
            // The clip marker is checked before the MIME type, so a clip gets its own tag whatever
            // its MIME.
            val clip = if (f["clip"]?.isObject == true) f["clip"]?.get("k")?.text else null
            return when {
                clip == "a" -> {
                    "Sent a voice clip"
                }

                clip == "v" -> {
                    "Sent a video clip"
                }

                (f["mime"]?.text ?: "").startsWith("image/") -> {
                    "Sent a photo"
                }

                else -> {
                    // A name is untrusted like the body: clean and collapse
                    // it, then cut the whole tag to the limit.
                    val name = collapse(clean(f["name"]?.text ?: ""))
                    cut("Sent a file: $name", limit)
                }
            }
        }
        if (files.size > 1) return "Sent ${files.size} files"
        val poll = payload["poll"]?.takeIf { it.isObject }
        if (poll != null) return cut("Started a poll: ${collapse(clean(poll["question"]?.text ?: ""))}", limit)
        return "Sent a message"
    }

    /**
     * True when the payload's "m" mention ids include [me], compared
     * case-insensitively.
     */
    fun mentions(
        payload: CJSON,
        me: String,
    ): Boolean {
        // Kotlin's lowercase() is locale-independent, so the match does not vary with the device
        // locale.
        val target = me.lowercase()
        // An empty [me] never matches, not even a mention whose text is empty.
        if (target.isEmpty()) return false
        return (payload["m"]?.list ?: emptyList()).any { it.text?.lowercase() == target }
    }

    /** True when [policyOff] returns true for at least one of [members]. */
    fun membersOff(
        members: List<String>,
        policyOff: (String) -> Boolean,
    ): Boolean =
        members.any { member ->
            policyOff(member)
        }

    /**
     * True when previews are off. `true` when:
     *  - [setting] is false (globally off), OR
     *  - [forced] is true, OR
     *  - [conversationOff] is true.
     */
    fun previewsOff(
        setting: Boolean,
        forced: Boolean,
        conversationOff: Boolean,
    ): Boolean = !setting || forced || conversationOff

    /** Unicode whitespace: Zs plus TAB LF VT FF CR NEL LS PS. */
    fun isWhitespace(v: Int): Boolean =
        v in 9..13 || v == 0x20 || v == 0x85 || v == 0xA0 || v == 0x1680 ||
            v in 0x2000..0x200A || v == 0x2028 || v == 0x2029 || v == 0x202F ||
            v == 0x205F || v == 0x3000
}
