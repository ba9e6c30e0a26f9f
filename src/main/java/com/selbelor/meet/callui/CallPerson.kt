/*
 * Holds one call participant's identity, display name and mute state, and derives guest status.
 */
package com.selbelor.meet.callui

data class CallPerson(
    val id: String,
    val name: String,
    val principal: String,
    val muted: Boolean,
) {
    val isGuest get() = principal.endsWith("@guest.invalid")
}
