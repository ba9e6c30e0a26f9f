/*
 * Parses a per-user presence map into PresenceView, returning null unless availability is a
 * string.
 */
package com.selbelor.meet.core

// Per-user presence read from a map.
data class PresenceView(
    val availability: String,
    val activity: String?,
    val outOfOffice: ChatOutOfOffice?,
) {
    companion object {
        fun from(d: Map<String, Any?>): PresenceView? {
            val availability = d["availability"] as? String ?: return null
            // A missing or non-string activity copies availability, e.g. availability "away" alone
            // yields activity "away".
            return PresenceView(
                availability = availability,
                activity = (d["activity"] as? String) ?: availability,
                outOfOffice = ChatOutOfOffice.from(d["out_of_office"]),
            )
        }
    }
}
