/*
 * Reads an out-of-office record from a loosely typed map; only non-map input yields null, and
 * absent fields become empty strings or null times.
 */
package com.selbelor.meet.core

import kotlinx.serialization.Serializable

/**
 * Out-of-office autoresponse with an optional `from`/`until` schedule.
 */
@Serializable
data class ChatOutOfOffice(
    val message: String = "",
    val from: Double? = null,
    val until: Double? = null,
    val by: String = "",
) {
    companion object {
        fun from(value: Any?): ChatOutOfOffice? {
            val m = value as? Map<*, *> ?: return null
            // Any Number is accepted for the schedule bounds and widened to Double.
            return ChatOutOfOffice(
                message = m.str("message") ?: "",
                from = chatNumber(m["from"]),
                until = chatNumber(m["until"]),
                by = m.str("by") ?: "",
            )
        }
    }
}
