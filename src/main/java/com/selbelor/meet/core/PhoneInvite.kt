package com.selbelor.meet.core

/**
 * A preview of a phone call starting, carried by the `phone-invite` host broadcast. [name] is empty when
 * the payload carries none for [number].
 */
data class PhoneInvite(
    val kind: String,
    val number: String,
    val name: String,
    val line: String,
) {
    companion object {
        /** Requires a non-empty `number`; the other fields fall back to defaults. */
        fun from(value: Any?): PhoneInvite? {
            // A payload that is not a map yields null instead of throwing.
            val map = value as? Map<*, *> ?: return null
            val number = map["number"] as? String
            // An empty number is rejected like a missing one, so a returned invite always has a
            // non-empty number.
            if (number.isNullOrEmpty()) return null
            return PhoneInvite(
                kind = map["kind"] as? String ?: "in",
                number = number,
                name = map["name"] as? String ?: "",
                line = map["line"] as? String ?: "",
            )
        }
    }
}
