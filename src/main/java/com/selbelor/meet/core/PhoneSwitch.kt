package com.selbelor.meet.core

/** Whether a `phone_switch` event applies to this room: only while no phone stay
 * is known, and only when the event names no room or names this one. */
object PhoneSwitch {
    /**
     * A "room" that is missing or not a string counts as naming no room, so the event applies.
     */
    fun applies(e: Map<String, Any?>, room: String, stay: PhoneStay?): Boolean =
        e["type"] == "phone_switch" && stay == null &&
            ((e["room"] as? String)?.let { it == room } ?: true)
}
