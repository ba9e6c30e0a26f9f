package com.selbelor.meet.chate2ee

import java.io.ByteArrayOutputStream

/**
 * Canonical JSON (CE-1): the value model that chat payloads, org policies, AI maps and relay
 * directories are signed and sealed over.
 *
 * Only objects, arrays, strings, integers and booleans exist; null and fractions have no value
 * here and are refused by the parser. The canonical encoding is:
 * - no whitespace anywhere;
 * - object members sorted by their UTF-8 key bytes, compared as unsigned bytes
 *   ([ChatE2EE.compareBytes]), so the order follows code points;
 * - integers in plain decimal, a minus sign only on negatives, no leading zeros;
 * - strings as their UTF-8 bytes, escaping only `"` and `\` and the controls below 0x20:
 *   `\b \f \n \r \t` by name, the others as `\u00xx` with lower-case hex
 *   ([ChatAIRecord.escapedWidth] counts the same widths);
 * - `true` and `false`.
 *
 * Two values are equal when their canonical encodings are equal, so member order never matters
 * to equality.
 */
sealed class CJSON {
    /** Members keep the order they were parsed or built in; only [encoded] sorts them. */
    class Obj(val members: List<CJSONMember>) : CJSON()

    class Arr(val items: List<CJSON>) : CJSON()

    /** The string's UTF-8 bytes. */
    class Str(val bytes: ByteArray) : CJSON()

    class Num(val value: Long) : CJSON()

    class Bool(val value: Boolean) : CJSON()

    /** The text of a string value; null for other values and for bytes that are not UTF-8. */
    val text: String?
        get() = (this as? Str)?.let {
            try {
                it.bytes.decodeToString(throwOnInvalidSequence = true)
            } catch (e: CharacterCodingException) {
                null
            }
        }

    val list: List<CJSON>?
        get() = (this as? Arr)?.items

    val integer: Long?
        get() = (this as? Num)?.value

    /** An integer in the counter range 1 to 2^53 - 1 ([ChatE2EE.validCounter]), else null. */
    val counter: Long?
        get() = integer?.takeIf { ChatE2EE.validCounter(it) }

    val boolean: Boolean?
        get() = (this as? Bool)?.value

    val isObject: Boolean
        get() = this is Obj

    /** An object's keys in member order; empty for other values. */
    val keys: List<String>
        get() = (this as? Obj)?.members?.map { it.key.decodeToString() } ?: emptyList()

    /** The value of the first member named [key]; null when absent or when this is no object. */
    operator fun get(key: String): CJSON? {
        val k = ChatE2EE.s(key)
        return (this as? Obj)?.members?.firstOrNull { it.key.contentEquals(k) }?.value
    }

    /** The canonical encoding. */
    fun encoded(): ByteArray = ByteArrayOutputStream().also { write(this, it) }.toByteArray()

    final override fun equals(other: Any?): Boolean =
        other is CJSON && encoded().contentEquals(other.encoded())

    final override fun hashCode(): Int = encoded().contentHashCode()

    /** Bytes that are not UTF-8 show as replacement characters. */
    final override fun toString(): String = encoded().decodeToString()

    companion object {
        fun str(s: String): CJSON = Str(ChatE2EE.s(s))

        fun int(n: Long): CJSON = Num(n)

        fun int(n: Int): CJSON = Num(n.toLong())

        fun bool(b: Boolean): CJSON = Bool(b)

        fun array(items: List<CJSON>): CJSON = Arr(items)

        /** A later pair with the same key replaces an earlier one, as in [mapOf]. */
        fun obj(vararg members: Pair<String, CJSON>): CJSON = obj(linkedMapOf(*members))

        fun obj(members: Map<String, CJSON>): CJSON =
            Obj(members.map { (k, v) -> CJSONMember(ChatE2EE.s(k), v) })

        /**
         * Parses UTF-8 JSON text. Whitespace and any member order are accepted; null, fractions,
         * exponents, integers outside the Long range, duplicate keys, invalid UTF-8 and lone
         * surrogates throw [ChatE2EEError].
         */
        fun parse(data: ByteArray): CJSON {
            val p = Parser(data)
            p.space()
            val v = p.value()
            p.space()
            if (p.i != data.size) throw p.fail("trailing bytes")
            return v
        }

        /** Parses [data] and requires it to be exactly the canonical encoding of its value. */
        fun decodeCanonical(data: ByteArray): CJSON {
            val v = parse(data)
            if (!v.encoded().contentEquals(data)) throw ChatE2EEError("json: not canonical")
            return v
        }

        private fun write(v: CJSON, out: ByteArrayOutputStream) {
            when (v) {
                is Obj -> {
                    out.write('{'.code)
                    // sortedWith is stable, so members that share a key keep their order.
                    v.members.sortedWith { a, b -> ChatE2EE.compareBytes(a.key, b.key) }
                        .forEachIndexed { n, m ->
                            if (n > 0) out.write(','.code)
                            writeString(m.key, out)
                            out.write(':'.code)
                            write(m.value, out)
                        }
                    out.write('}'.code)
                }
                is Arr -> {
                    out.write('['.code)
                    v.items.forEachIndexed { n, item ->
                        if (n > 0) out.write(','.code)
                        write(item, out)
                    }
                    out.write(']'.code)
                }
                is Str -> writeString(v.bytes, out)
                is Num -> out.write(ChatE2EE.s(v.value.toString()))
                is Bool -> out.write(ChatE2EE.s(if (v.value) "true" else "false"))
            }
        }

        private fun writeString(bytes: ByteArray, out: ByteArrayOutputStream) {
            out.write('"'.code)
            for (b in bytes) {
                val c = b.toInt() and 0xff
                when (c) {
                    '"'.code -> out.write(ChatE2EE.s("\\\""))
                    '\\'.code -> out.write(ChatE2EE.s("\\\\"))
                    0x08 -> out.write(ChatE2EE.s("\\b"))
                    0x0c -> out.write(ChatE2EE.s("\\f"))
                    0x0a -> out.write(ChatE2EE.s("\\n"))
                    0x0d -> out.write(ChatE2EE.s("\\r"))
                    0x09 -> out.write(ChatE2EE.s("\\t"))
                    in 0..0x1f -> out.write(ChatE2EE.s("\\u00" + ChatE2EE.hex(byteArrayOf(b))))
                    else -> out.write(c)
                }
            }
            out.write('"'.code)
        }
    }

    /** A strict recursive-descent reader over UTF-8 bytes; [i] is the next byte. */
    private class Parser(val d: ByteArray) {
        var i = 0

        fun fail(why: String) = ChatE2EEError("json: $why at $i")

        fun space() {
            while (i < d.size && (d[i] == ' '.code.toByte() || d[i] == '\t'.code.toByte() ||
                    d[i] == '\n'.code.toByte() || d[i] == '\r'.code.toByte())) i++
        }

        fun value(): CJSON {
            if (i >= d.size) throw fail("unexpected end")
            return when (d[i].toInt().toChar()) {
                '{' -> obj()
                '[' -> arr()
                '"' -> Str(string())
                't' -> { word("true"); Bool(true) }
                'f' -> { word("false"); Bool(false) }
                '-', in '0'..'9' -> Num(number())
                else -> throw fail("unexpected byte")
            }
        }

        fun obj(): CJSON {
            i++ // {
            val members = ArrayList<CJSONMember>()
            space()
            if (i < d.size && d[i] == '}'.code.toByte()) { i++; return Obj(members) }
            while (true) {
                space()
                if (i >= d.size || d[i] != '"'.code.toByte()) throw fail("expected a key")
                val key = string()
                // A repeated key would let readers disagree on the value, so it is refused.
                if (members.any { it.key.contentEquals(key) }) throw fail("duplicate key")
                space()
                expect(':')
                space()
                members.add(CJSONMember(key, value()))
                space()
                if (i < d.size && d[i] == ','.code.toByte()) { i++; continue }
                expect('}')
                return Obj(members)
            }
        }

        fun arr(): CJSON {
            i++ // [
            val items = ArrayList<CJSON>()
            space()
            if (i < d.size && d[i] == ']'.code.toByte()) { i++; return Arr(items) }
            while (true) {
                space()
                items.add(value())
                space()
                if (i < d.size && d[i] == ','.code.toByte()) { i++; continue }
                expect(']')
                return Arr(items)
            }
        }

        fun expect(c: Char) {
            if (i >= d.size || d[i] != c.code.toByte()) throw fail("expected '$c'")
            i++
        }

        fun word(w: String) {
            for (c in w) expect(c)
        }

        /** `-?(0|[1-9][0-9]*)` within the Long range; no fraction, exponent or minus zero. */
        fun number(): Long {
            val start = i
            if (d[i] == '-'.code.toByte()) i++
            val digits = i
            while (i < d.size && d[i] in '0'.code.toByte()..'9'.code.toByte()) i++
            if (i == digits) throw fail("bad number")
            if (d[digits] == '0'.code.toByte() && i - digits > 1) throw fail("leading zero")
            if (i < d.size && (d[i] == '.'.code.toByte() || d[i] == 'e'.code.toByte() ||
                    d[i] == 'E'.code.toByte())) throw fail("not an integer")
            val s = String(d, start, i - start, Charsets.US_ASCII)
            if (s == "-0") throw fail("minus zero")
            return s.toLongOrNull() ?: throw fail("integer out of range")
        }

        /** The UTF-8 bytes of a string token, escapes resolved. */
        fun string(): ByteArray {
            i++ // opening quote
            val out = ByteArrayOutputStream()
            while (true) {
                if (i >= d.size) throw fail("unterminated string")
                val c = d[i].toInt() and 0xff
                i++
                when {
                    c == '"'.code -> break
                    c < 0x20 -> throw fail("control byte in string")
                    c == '\\'.code -> escape(out)
                    else -> out.write(c)
                }
            }
            val bytes = out.toByteArray()
            try {
                bytes.decodeToString(throwOnInvalidSequence = true)
            } catch (e: CharacterCodingException) {
                throw fail("invalid UTF-8")
            }
            return bytes
        }

        private fun escape(out: ByteArrayOutputStream) {
            if (i >= d.size) throw fail("unterminated string")
            val e = d[i].toInt().toChar()
            i++
            when (e) {
                '"', '\\', '/' -> out.write(e.code)
                'b' -> out.write(0x08)
                'f' -> out.write(0x0c)
                'n' -> out.write(0x0a)
                'r' -> out.write(0x0d)
                't' -> out.write(0x09)
                'u' -> {
                    var cp = hex4()
                    if (cp in 0xD800..0xDBFF) {
                        // A high surrogate must be followed by an escaped low one.
                        if (i + 1 >= d.size || d[i] != '\\'.code.toByte() || d[i + 1] != 'u'.code.toByte())
                            throw fail("lone surrogate")
                        i += 2
                        val lo = hex4()
                        if (lo !in 0xDC00..0xDFFF) throw fail("lone surrogate")
                        cp = 0x10000 + ((cp - 0xD800) shl 10) + (lo - 0xDC00)
                    } else if (cp in 0xDC00..0xDFFF) {
                        throw fail("lone surrogate")
                    }
                    out.write(ChatE2EE.s(String(Character.toChars(cp))))
                }
                else -> throw fail("bad escape")
            }
        }

        private fun hex4(): Int {
            if (i + 4 > d.size) throw fail("bad escape")
            var v = 0
            repeat(4) {
                val h = Character.digit(d[i].toInt().toChar(), 16)
                if (h < 0 || d[i] < 0) throw fail("bad escape")
                v = v * 16 + h
                i++
            }
            return v
        }
    }
}
