package com.selbelor.meet.core

import java.time.Instant
import kotlinx.serialization.Serializable

// A pending device-add, keeping the key tag and label it was requested with.

@Serializable
data class PendingDeviceAdd(var request: String, var keyTag: String, var label: String, @Serializable(EpochSeconds::class) var since: Instant) {
    // The request doubles as the identifier.
    val id: String get() = request
}
