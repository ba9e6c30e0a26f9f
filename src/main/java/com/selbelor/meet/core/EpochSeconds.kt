/*
 * Serializes an Instant as one double of fractional seconds since the epoch and splits it back
 * into whole seconds and nanoseconds on decode.
 */
package com.selbelor.meet.core

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.math.floor

object EpochSeconds : KSerializer<Instant> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("EpochSeconds", PrimitiveKind.DOUBLE)

    override fun serialize(encoder: Encoder, value: Instant) {
        encoder.encodeDouble(value.epochSecond + value.nano / 1e9)
    }

    override fun deserialize(decoder: Decoder): Instant {
        val secs = decoder.decodeDouble()
        // Flooring keeps the nanosecond part non-negative before the epoch: -1.25 gives -2 seconds
        // plus 750000000 nanoseconds.
        val whole = floor(secs)
        return Instant.ofEpochSecond(whole.toLong(), ((secs - whole) * 1e9).toLong())
    }
}
