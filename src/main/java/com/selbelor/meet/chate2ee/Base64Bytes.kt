/*
 * Lets kotlinx.serialization write ByteArray fields as one base64 string, using ChatE2EE's encoder
 * and decoder.
 */
package com.selbelor.meet.chate2ee

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes byte arrays as base64 strings.
 */
object Base64Bytes : KSerializer<ByteArray> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "com.selbelor.meet.chate2ee.Base64Bytes", PrimitiveKind.STRING,
    )

    override fun serialize(encoder: Encoder, value: ByteArray) {
        encoder.encodeString(ChatE2EE.b64(value))
    }

    /**
     * A null from ChatE2EE.unb64 becomes a SerializationException, so malformed text fails the
     * whole decode.
     */
    override fun deserialize(decoder: Decoder): ByteArray =
        ChatE2EE.unb64(decoder.decodeString())
            ?: throw SerializationException("not base64")
}
