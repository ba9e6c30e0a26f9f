/*
 * Represents parsed JSON as a closed set of value cases. json() hands text to JSONSerialization
 * and passes the resulting tree to from(), which recurses through lists and maps, converting each
 * element to a case. The accessors read one case back and give null for any other case.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.JSONSerialization

/**
 * A dynamically typed JSON-like value.
 *
 * `Null` and `Undefined` are singletons. The bare text `undefined` decodes to `Undefined`,
 * whereas JSON `null` decodes to `Null`.
 */
sealed class YAny {
    object Undefined : YAny()
    object Null : YAny()

    data class BoolValue(val value: Boolean) : YAny()
    data class IntValue(val value: Long) : YAny()
    data class DoubleValue(val value: Double) : YAny()
    data class StringValue(val value: String) : YAny()
    class BytesValue(val bytes: ByteArray) : YAny() {
        /**
         * Arrays compare by identity, so equality and hashing use the byte contents instead.
         */
        override fun equals(other: Any?): Boolean = other is BytesValue && bytes.contentEquals(other.bytes)
        override fun hashCode(): Int = bytes.contentHashCode()
    }
    data class ArrayValue(val items: List<YAny>) : YAny()
    data class ObjectValue(val members: Map<String, YAny>) : YAny()

    val text: String? get() = (this as? StringValue)?.value
    val boolean: Boolean? get() = (this as? BoolValue)?.value
    /**
     * Both numeric cases read as Double, so an IntValue of 3 gives 3.0.
     */
    val number: Double? get() = when (this) {
        is IntValue -> value.toDouble()
        is DoubleValue -> value
        else -> null
    }
    val list: List<YAny>? get() = (this as? ArrayValue)?.items

    companion object {
        /** Parses JSON text into a [YAny]; the bare text `undefined` yields [Undefined], unparsable text yields null. */
        fun json(text: String): YAny? {
            if (text == "undefined") return Undefined
            // Any parse failure becomes a null result rather than an exception.
            val parsed = try { JSONSerialization.jsonObject(text.encodeToByteArray()) } catch (e: Exception) { return null }
            return from(parsed)
        }

        /**
         * Types outside the listed cases fall through to Undefined.
         */
        fun from(value: Any?): YAny = when (value) {
            null -> Null
            is String -> StringValue(value)
            is Boolean -> BoolValue(value)
            is Long -> if (kotlin.math.abs(value.toDouble()) < 9.0E15) IntValue(value) else DoubleValue(value.toDouble())
            is Int -> IntValue(value.toLong())
            is Number -> {
                val d = value.toDouble()
                // Whole doubles below 9.0E15 in magnitude become IntValue, so 2.0 gives
                // IntValue(2) while 2.5 and 1.0E16 stay DoubleValue.
                if (d == kotlin.math.round(d) && kotlin.math.abs(d) < 9.0E15) IntValue(d.toLong()) else DoubleValue(d)
            }
            is List<*> -> ArrayValue(value.map { from(it) })
            is Map<*, *> -> ObjectValue(value.entries.associate { it.key.toString() to from(it.value) })
            else -> Undefined
        }
    }
}
