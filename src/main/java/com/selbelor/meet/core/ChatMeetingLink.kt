/*
 * Recognises meeting links in free text, in either a custom-scheme form or a web join-fragment
 * form. It extracts the room code, an optional host:port relay and an optional percent-encoded
 * title. The builders always write an "&r=" part and encode titles with percentEncode, so find can
 * read the title back through percentDecode.
 */
package com.selbelor.meet.core

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException

/** A chat-carried invitation to a Lucid Meet meeting (lucidmeet://join?m=…&r=…&t=…). */
data class ChatMeetingLink(val room: String, val relay: String, val title: String) {
    val id get() = room

    companion object {
        /**
         * The room is "m-" plus ten characters from a-z and 2-7. The relay is letters, digits,
         * dots or hyphens, then a colon and one to five digits, with no check on the port's range.
         */
        const val pattern = """(?:lucidmeet://join\?|/join/#)m=(m-[a-z2-7]{10})(?:&r=([A-Za-z0-9.-]+:\d{1,5}))?"""
        private val regex = Regex(pattern)
        const val webBase = "https://join.meet-host.example"
        const val linkRelay = "relay.meet-host.example:443"

        fun find(text: String): ChatMeetingLink? {
            val match = regex.find(text) ?: return null
            val room = match.groupValues[1]
            val relay = match.groups[2]?.value ?: ""
            // A title is read only when "&t=" directly follows the matched room/relay part or an
            // empty "&r=".
            val after = text.substring(match.range.last + 1)
            // Without a matched relay the match stops before any "&r=", so that prefix is dropped
            // here. An invalid relay such as "&r=bad&t=x" leaves "bad&t=x", which yields no title.
            val rest = if (relay.isEmpty()) after.removePrefix("&r=") else after
            val title = when {
                rest.startsWith("&t=") -> {
                    val tail = rest.drop(3)
                    val encoded = tail.takeWhile { !it.isWhitespace() && it != '&' }
                    // A title that fails to decode, such as "50%", is kept as written.
                    percentDecode(encoded) ?: encoded
                }
                else -> ""
            }
            return ChatMeetingLink(room, relay, title)
        }

        fun parse(input: String): ChatMeetingLink? {
            val trimmed = input.trim()
            // A bare room code gives empty relay and title; other input is searched for a link
            // anywhere in it.
            if (Regex("""^m-[a-z2-7]{10}$""").matches(trimmed)) return ChatMeetingLink(trimmed, "", "")
            return find(trimmed)
        }

        /**
         * Returns null for a '%' without two following characters, for a pair that doesn't parse
         * as hex, or when the bytes aren't valid UTF-8, since a fresh decoder throws on malformed
         * input.
         */
        fun percentDecode(encoded: String): String? {
            val out = ByteArrayOutputStream()
            val bytes = encoded.toByteArray()
            var i = 0
            while (i < bytes.size) {
                val b = bytes[i]
                if (b == '%'.code.toByte()) {
                    if (i + 2 >= bytes.size) return null
                    val hex = String(bytes, i + 1, 2, Charsets.US_ASCII)
                    out.write(hex.toIntOrNull(16) ?: return null)
                    i += 3
                } else { out.write(b.toInt()); i++ }
            }
            return try {
                Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(out.toByteArray())).toString()
            } catch (e: CharacterCodingException) { null }
        }

        /**
         * Keeps letters and digits of any script, '-', '.', '_', '~', combining marks and other
         * number characters. Every other code point becomes %XX escapes of its UTF-8 bytes, so a
         * space gives "%20".
         */
        fun percentEncode(input: String): String {
            val sb = StringBuilder()
            var idx = 0
            while (idx < input.length) {
                val c = input.codePointAt(idx)
                val t = Character.getType(c)
                val keep = Character.isLetterOrDigit(c) || c == '-'.code || c == '.'.code ||
                    c == '_'.code || c == '~'.code ||
                    t == Character.NON_SPACING_MARK.toInt() || t == Character.ENCLOSING_MARK.toInt() ||
                    t == Character.COMBINING_SPACING_MARK.toInt() || t == Character.OTHER_NUMBER.toInt() ||
                    t == Character.LETTER_NUMBER.toInt()
                if (keep) sb.appendCodePoint(c)
                else for (b in String(Character.toChars(c)).toByteArray()) sb.append("%%%02X".format(b.toInt() and 0xFF))
                idx += Character.charCount(c)
            }
            return sb.toString()
        }

        fun deep(room: String, relay: String, title: String): String {
            val base = "lucidmeet://join?m=$room&r=$relay"
            // An empty relay still leaves "&r=" in the link, which find strips before looking for
            // the title.
            return if (title.isNotEmpty()) "$base&t=${percentEncode(title)}" else base
        }

        fun web(room: String, relay: String, title: String): String {
            val base = "$webBase/join/#m=$room&r=$relay"
            return if (title.isNotEmpty()) "$base&t=${percentEncode(title)}" else base
        }

        fun invitation(room: String, relay: String, title: String): String {
            // An empty title gets a default display name, but the links carry no title.
            val name = title.ifEmpty { "Lucid meeting" }
            return "Lucid meeting: $name\nJoin: ${web(room, relay, title)}\nOpen in Lucid Meeting Hub: ${deep(room, relay, title)}\nMeeting ID: $room\nOnly people with a Lucid Meet certificate from this organization's relay can join."
        }
    }
}
