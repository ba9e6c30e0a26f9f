/*
 * Splits chat text into plain-text and custom-emoji segments, recognizing only :name: tokens whose
 * name is in a caller-supplied set. It then decides whether a message holds nothing but emoji and
 * whitespace, which pairs with the larger size. It also checks reaction strings and ranks emoji
 * against a search query.
 */
package com.selbelor.meet.chat

object ChatEmojiText {
    private val token = ":([a-z0-9_-]{2,32}):".toRegex()
    private val namePattern = "^[a-z0-9_-]{2,32}$".toRegex()
    /** 文本字体号数 */
    const val textSize = 20.0
    /** 整条仅表情时的放大字号 */
    const val wholeSize = 28.0

    sealed class Segment {
        data class Text(val text: String) : Segment()
        data class Emoji(val name: String) : Segment()
    }

    /** 识别 :名: 形式返回名；否则 null */
    fun reactionName(s: String): String? {
        // Four characters is the minimum: two colons plus a two-character name, as in ":ok:".
        if (s.length < 4 || !s.startsWith(":") || !s.endsWith(":")) return null
        val n = s.substring(1, s.length - 1)
        return if (validName(n)) n else null
    }

    fun validName(name: String) = namePattern.matches(name)

    /** 将文本拆为 文字/表情 片段（仅识别已知名） */
    fun segments(text: String, known: Set<String>): List<Segment> {
        val out = mutableListOf<Segment>()
        var last = 0
        val buf = StringBuilder()
        for (m in token.findAll(text)) {
            if (m.range.first < last) continue
            val name = m.groupValues[1]
            // Matches never overlap, so in ":xx:yy:" an unknown xx still consumes the shared colon
            // and :yy: is never tried.
            if (name !in known) continue
            buf.append(text, last, m.range.first)
            // An empty buffer is skipped, so adjacent emoji produce no empty Text segment.
            if (buf.isNotEmpty()) { out += Segment.Text(buf.toString()); buf.clear() }
            out += Segment.Emoji(name)
            last = m.range.last + 1
        }
        buf.append(text, last, text.length)
        if (buf.isNotEmpty()) out += Segment.Text(buf.toString())
        return out
    }

    /** 是否整条消息只有已识别表情 */
    fun isWhole(segments: List<Segment>): Boolean {
        var hasEmoji = false
        segments.forEach { s ->
            when (s) {
                is Segment.Emoji -> hasEmoji = true
                is Segment.Text -> if (chatTrim(s.text).isNotEmpty()) return false
            }
        }
        // An empty or whitespace-only list yields false.
        return hasEmoji
    }

    /** 按名称排序；名称以查询开头的在前，仅包含查询的在后 */
    fun search(all: List<ChatCustomEmoji>, query: String): List<ChatCustomEmoji> {
        // 去掉两端的冒号与空白（换行除外）
        val token = query.lowercase().trim { c ->
            c == ':' || c == ' ' || c.isWhitespace() && c != '\n' && c != '\r'
        }
        val source = all.sortedBy { it.name }
        if (token.isEmpty()) return source
        val prefix = source.filter { it.name.startsWith(token) }
        // Both lists filter the name-sorted source, so query "sm" lists "smile" before
        // "big_smile".
        val contains = source.filter { !it.name.startsWith(token) && it.name.contains(token) }
        return prefix + contains
    }
}
