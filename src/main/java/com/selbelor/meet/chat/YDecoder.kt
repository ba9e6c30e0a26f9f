/*
 * Reads a binary update from a byte array through one shared cursor, pos, which every reader
 * method advances. The primitive readers u8 and take underlie variable-length integers,
 * length-prefixed byte arrays and strict UTF-8 strings. any() dispatches on a tag byte to build
 * nested YAny values recursively. Calls must follow the encoded order, and truncation, overflow,
 * bad UTF-8 or an unknown tag throws YjsError.
 */
package com.selbelor.meet.chat

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

class YDecoder(val bytes: ByteArray) {
    var pos = 0
    val done: Boolean get() = pos >= bytes.size
    val remaining: Long get() = (bytes.size - pos).toLong()

    fun u8(): Int {
        if (pos >= bytes.size) throw YjsError("update ended early")
        return bytes[pos++].toInt() and 0xff
    }

    /**
     * Each byte carries seven bits, lowest group first, and a set high bit means more bytes
     * follow: 0xAC 0x02 gives 0x2C | (2 shl 7) = 300.
     */
    fun varUint(): Long {
        var result = 0L; var shift = 0
        while (true) {
            val b = u8()
            // The check runs after the byte is read, so a ninth byte fails, and results above
            // MAX_SAFE are rejected too.
            if (shift > 49) throw YjsError("number too large")
            result = result or ((b and 0x7f).toLong() shl shift)
            if (b < 0x80) break
            shift += 7
        }
        if (result > MAX_SAFE) throw YjsError("number too large")
        return result
    }

    // First byte: bit 7 = continuation, bit 6 = sign, bits 0-5 = low magnitude bits
    fun varInt(): Long {
        // The first byte holds only six magnitude bits: 0xC1 0x01 gives 1 | (1 shl 6) = 65, which
        // the sign bit negates to -65.
        var b = u8()
        var valueL = (b and 0x3f).toLong()
        val sign = (b and 0x40) != 0
        var shift = 6
        while (b and 0x80 != 0) { b = u8(); if (shift > 49) throw YjsError("number too large"); valueL = valueL or ((b and 0x7f).toLong() shl shift); shift += 7 }
        if (valueL > MAX_SAFE) throw YjsError("number too large")
        return if (sign) -valueL else valueL
    }

    fun take(n: Int): ByteArray {
        if (n < 0 || n > bytes.size - pos) throw YjsError("update ended early")
        val out = bytes.copyOfRange(pos, pos + n); pos += n; return out
    }

    /**
     * The length is compared as a Long before toInt, so an oversized count fails instead of being
     * truncated.
     */
    fun varUint8Array(): ByteArray { val n = varUint(); if (n > remaining) throw YjsError("update ended early"); return take(n.toInt()) }

    fun varString(): String {
        val raw = varUint8Array()
        return try {
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(raw)).toString()
        } catch (_: Exception) { throw YjsError("invalid UTF-8") }
    }

    fun float_(size: Int): Double {
        val b = take(size)
        var u = 0L
        // Bytes are assembled big-endian; size 4 reinterprets the bits as a float, and any other
        // size as a double.
        for (i in b.indices) u = (u shl 8) or (b[i].toLong() and 0xff)
        return if (size == 4) java.lang.Float.intBitsToFloat(u.toInt()).toDouble()
        else java.lang.Double.longBitsToDouble(u)
    }

    fun any(depth: Int = 0): YAny {
        if (depth > 64) throw YjsError.tooLarge
        return when (u8()) {
            116 -> YAny.BytesValue(varUint8Array())
            117 -> {
                // Each element needs at least one byte, so a count above the remaining bytes fails
                // before any looping.
                val n = varUint(); if (n > remaining) throw YjsError("update ended early")
                val a = ArrayList<YAny>(); var i = 0L; while (i < n) { a += any(depth + 1); i++ }
                YAny.ArrayValue(a)
            }
            118 -> {
                val n = varUint(); if (n > remaining) throw YjsError("update ended early")
                val m = LinkedHashMap<String, YAny>()
                // A repeated key overwrites the earlier value but keeps its first position.
                var i = 0L; while (i < n) { val k = varString(); m[k] = any(depth + 1); i++ }
                YAny.ObjectValue(m)
            }
            119 -> YAny.StringValue(varString())
            120 -> YAny.BoolValue(true)
            121 -> YAny.BoolValue(false)
            122 -> {
                // Eight big-endian bytes are taken raw, without the MAX_SAFE limit.
                var u = 0L; for (b in take(8)) u = (u shl 8) or (b.toLong() and 0xff)
                YAny.IntValue(u)
            }
            123 -> YAny.DoubleValue(float_(8))
            124 -> YAny.DoubleValue(float_(4))
            125 -> YAny.IntValue(varInt())
            126 -> YAny.Null
            127 -> YAny.Undefined
            else -> throw YjsError("unknown value type")
        }
    }

    private companion object {
        const val MAX_SAFE = 9_007_199_254_740_991L
    }
}
