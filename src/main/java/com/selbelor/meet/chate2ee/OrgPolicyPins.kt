/*
 * Keeps one pin per org for the newest accepted policy, holding its seq, hash and raw bytes, and
 * tracks the two latest serials, all serializable. apply is the only member that changes pins, and
 * noteSerial shifts the old serial into previousSerial.
 */
package com.selbelor.meet.chate2ee

import kotlinx.serialization.Serializable

/**
 * Persisted pin state.
 */
@Serializable
data class OrgPolicyPins(
    var pins: MutableMap<String, Pin> = mutableMapOf(),
    var previousSerial: String = "",
    var currentSerial: String = "",
) {
    @Serializable
    data class Pin(
        var seq: Long,
        var hash: String,
        @Serializable(with = Base64Bytes::class)
        var wire: ByteArray,
    ) {
        /**
         * Compares wire by content, because ByteArray equality is by identity.
         */
        override fun equals(other: Any?): Boolean =
            other is Pin && seq == other.seq && hash == other.hash && wire.contentEquals(other.wire)

        override fun hashCode(): Int = listOf(seq, hash).hashCode() * 31 + wire.contentHashCode()
    }

    enum class Applied { newer, same }

    /** Pins [p] for its org; rejects a lower seq or a different hash at the same seq. */
    @Throws(OrgPolicyError::class)
    fun apply(p: OrgPolicy): Applied {
        val pin = pins[p.org]
        if (pin != null) {
            // Example: with seq 5 pinned, seq 4 throws, seq 5 with the same hash returns same, and
            // seq 6 replaces the pin.
            if (p.seq < pin.seq) throw OrgPolicyError(OrgPolicyRules.rolledBack(p.label))
            if (p.seq == pin.seq) {
                if (pin.hash != p.hashHex) throw OrgPolicyError(OrgPolicyRules.twoVersions(p.label))
                return Applied.same
            }
        }
        pins[p.org] = Pin(p.seq, p.hashHex, p.wire)
        return Applied.newer
    }

    fun noteSerial(serial: String) {
        val s = serial.lowercase()
        // Serials differing only in case count as equal, and empty input is ignored.
        if (s.isEmpty() || s == currentSerial) return
        if (currentSerial.isNotEmpty()) previousSerial = currentSerial
        currentSerial = s
    }
}
