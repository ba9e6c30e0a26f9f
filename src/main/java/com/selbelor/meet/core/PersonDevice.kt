package com.selbelor.meet.core

/**
 * Equality compares label and room too, not only the device id.
 */
data class PersonDevice(
    val device: String,
    val label: String,
    val room: String,
) {
    /** Stable row id = device. */
    val id: String get() = device
}
