/*
 * Parses DER bytes into nodes that hold the tag, the content bytes and the whole encoded element.
 * parse reads one element at the offset stored in a one-element IntArray and moves that offset
 * past it; parseAll repeats this over elements written back to back. children parses the content
 * again on every access. A truncated or oversized length throws a MeetError.
 */
package com.selbelor.meet.crypto

import com.selbelor.meet.core.MeetError

class DERNode(val tag: Int, val content: ByteArray, val whole: ByteArray) {

    /** The children of a constructed node; empty when the content is not valid DER. */
    val children: List<DERNode> get() = try {
        parseAll(content)
    } catch (e: MeetError) {
        emptyList()
    }

    /**
     * Reverses DER.oid: the first byte splits into two arcs, then 7-bit groups add up until a byte
     * with a clear high bit closes each arc.
     */
    val oidString: String get() {
        if (content.isEmpty()) return ""
        val nums = mutableListOf<Int>()
        val first = content[0].toInt() and 0xFF
        nums.add(first / 40)
        nums.add(first % 40)
        var v = 0
        for (i in 1 until content.size) {
            v = (v shl 7) or (content[i].toInt() and 0x7F)
            if (content[i].toInt() and 0x80 == 0) {
                nums.add(v)
                v = 0
            }
        }
        return nums.joinToString(".")
    }

    val string: String get() = String(content, Charsets.UTF_8)

    companion object {

        private fun malformed(): MeetError =
            MeetError.Message("Malformed certificate")

        /** Parse concatenated TLVs. */
        fun parseAll(data: ByteArray): List<DERNode> {
            val out = mutableListOf<DERNode>()
            // The shared cursor always moves forward by at least the two header bytes, or parse
            // throws, so the loop ends.
            val at = intArrayOf(0)
            while (at[0] < data.size) {
                out.add(parse(data, at))
            }
            return out
        }

        fun root(data: ByteArray): DERNode = parse(data, intArrayOf(0))

        fun parse(data: ByteArray, at: IntArray): DERNode {
            val start = at[0]
            var pos = at[0]
            // The check is written as data.size - pos so that pos + i cannot overflow.
            fun need(i: Int) {
                if (i > data.size - pos) throw malformed()
            }

            need(2)
            val tag = data[pos++].toInt() and 0xFF
            val lenByte = data[pos++].toInt() and 0xFF
            val length: Int
            if (lenByte and 0x80 == 0) {
                length = lenByte
            } else {
                val count = lenByte and 0x7F
                // Rejects 0x80, the indefinite form, and length fields longer than four bytes.
                if (count <= 0 || count > 4) throw malformed()
                need(count)
                var n = 0L
                for (i in 0 until count) {
                    n = (n shl 8) or (data[pos++].toLong() and 0xFF)
                }
                // Four length bytes can exceed Int range, for example 0x80000000.
                if (n > Int.MAX_VALUE) throw malformed()
                length = n.toInt()
            }
            need(length)
            val content = data.copyOfRange(pos, pos + length)
            pos += length
            // The caller's cursor changes only after the element has been read in full.
            at[0] = pos
            return DERNode(tag, content, data.copyOfRange(start, pos))
        }
    }
}
