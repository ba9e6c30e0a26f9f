/*
 * Builds ASN.1 DER encodings as byte arrays. Every helper ends in tlv, which writes a one-byte
 * tag, the definite length from length, and then the content. sequence and set join children that
 * are already encoded, so callers build nested structures from the inside out.
 */
package com.selbelor.meet.crypto

import java.io.ByteArrayOutputStream

/**
 * ASN.1 DER writer with definite lengths.
 */
object DER {

    fun tlv(tag: Int, content: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(content.size + 6)
        out.write(tag and 0xFF)
        out.write(length(content.size))
        out.write(content)
        return out.toByteArray()
    }

    /**
     * Below 128 the length is one byte; otherwise the first byte is 0x80 plus the count of
     * big-endian length bytes that follow, so 300 becomes 0x82 0x01 0x2C.
     */
    fun length(n: Int): ByteArray {
        if (n < 128) return byteArrayOf(n.toByte())
        val bytes = mutableListOf<Byte>()
        var v = n
        while (v > 0) {
            bytes.add(0, (v and 0xFF).toByte())
            v = v ushr 8
        }
        return byteArrayOf((0x80 or bytes.size).toByte()) + bytes.toByteArray()
    }

    private fun concat(items: List<ByteArray>): ByteArray {
        val b = ByteArrayOutputStream()
        for (x in items) b.write(x)
        return b.toByteArray()
    }

    fun sequence(items: List<ByteArray>) = tlv(0x30, concat(items))
    fun set(items: List<ByteArray>) = tlv(0x31, concat(items))

    fun integer(value: Int): ByteArray {
        // Staying within 0..127 keeps the single content byte's top bit clear, so the value never
        // reads as negative.
        require(value in 0..127) { "small integers only" }
        return tlv(0x02, byteArrayOf(value.toByte()))
    }

    fun utf8(s: String) = tlv(0x0C, s.encodeToByteArray())
    fun ia5(s: String) = tlv(0x16, s.encodeToByteArray())
    fun octetString(d: ByteArray) = tlv(0x04, d)

    /**
     * The leading 0 is the count of unused bits in the last byte.
     */
    fun bitString(d: ByteArray): ByteArray = tlv(0x03, byteArrayOf(0) + d)

    /** Context-specific tag [n], constructed (0xA0) or primitive (0x80). */
    fun context(n: Int, constructed: Boolean, content: ByteArray): ByteArray =
        tlv((if (constructed) 0xA0 else 0x80) or n, content)

    fun oid(dotted: String): ByteArray {
        val parts = dotted.split(".").map { it.toLong() }
        val out = ByteArrayOutputStream()
        // The first two arcs share one byte as 40*a+b, so "1.2..." starts with 42.
        out.write((parts[0] * 40 + parts[1]).toInt())
        for (num in parts.drop(2)) {
            var v = num
            val bytes = mutableListOf<Byte>()
            // Each later arc is written in base 128, and every byte except the last has its high
            // bit set, so 840 becomes 0x86 0x48.
            bytes.add((v and 0x7F).toByte())
            v = v ushr 7
            while (v > 0) {
                bytes.add(0, ((v and 0x7F) or 0x80).toByte())
                v = v ushr 7
            }
            out.write(bytes.toByteArray())
        }
        return tlv(0x06, out.toByteArray())
    }
}
