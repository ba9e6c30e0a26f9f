/*
 * Serializer mapping an Instant to a single Double of seconds from the reference date, with
 * sub-second parts kept as the fraction.
 */
package com.selbelor.meet.notes

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Swift's default Date JSON encoding: seconds since 2001-01-01 UTC as a bare Double.
 */
object SwiftDate : KSerializer<Instant> {
    private const val referenceDate = 978_307_200L   // 2001-01-01T00:00:00Z in Unix seconds

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("SwiftDate", PrimitiveKind.DOUBLE)

    override fun serialize(encoder: Encoder, value: Instant) {
        // Whole seconds are shifted first, then nanoseconds added as a fraction, so 500_000_000
        // nanos adds 0.5.
        val secondsSince2001 = (value.epochSecond - referenceDate) + value.nano / 1_000_000_000.0
        encoder.encodeDouble(secondsSince2001)
    }

    override fun deserialize(decoder: Decoder): Instant {
        val secondsSince2001 = decoder.decodeDouble()
        return instant(secondsSince2001 + referenceDate)
    }

    fun instant(unixSeconds: Double): Instant {
        // Floor, not truncation, keeps the nanosecond part non-negative before 1970: -1.25 gives
        // -2 seconds plus 750_000_000 nanos.
        val whole = kotlin.math.floor(unixSeconds)
        return Instant.ofEpochSecond(whole.toLong(), ((unixSeconds - whole) * 1_000_000_000.0).toLong())
    }
}
