package com.selbelor.meet.core

/**
 * One participant with its devices and presence state. [id] is always the principal.
 */
data class Person(
    val principal: String,
    var name: String,
    var online: Boolean,
    var room: String,
    var devices: List<PersonDevice>,
    var lastSeen: Double,
    var presence: String? = null,
    var mobile: Boolean = false,
    var view: PresenceView? = null,
)
{
    /** Stable id = principal. */
    val id: String get() = principal
}
