package com.selbelor.meet.core

/**
 * Phone capabilities reported in the `meet-hello` handshake: the account's own line (empty unless it is a
 * valid E.164 number) and whether it may dial out, join conferences and send SMS.
 */
data class PhoneHello(
    val line: String = "",
    val out: Boolean = false,
    val conference: Boolean = false,
    val sms: Boolean = false,
) {
    companion object {
        val caps: List<String> = listOf("phone")

        /** Outbound calls and SMS require a valid line of our own. */
        fun from(hello: Map<String, Any?>): PhoneHello {
            // A missing or non-map `you` leaves the line empty and every per-account flag false.
            val you = hello["you"] as? Map<*, *>
            // A line that fails E.164 validation becomes empty, which also forces out and sms to
            // false.
            val line = (you?.get("phone_line") as? String)?.takeIf { PhoneNumber.valid(it) } ?: ""
            // A flag is enabled only by a Boolean true. A string "true" leaves it off.
            return PhoneHello(
                line = line,
                out = line.isNotEmpty() && you?.get("phone_out") == true,
                conference = hello["phone_conference"] == true,
                sms = line.isNotEmpty() && you?.get("phone_sms") == true,
            )
        }
    }
}
