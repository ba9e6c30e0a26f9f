/*
 * Serializable mutable record pairing a decline's id with its ts value.
 */
package com.selbelor.meet.core

import kotlinx.serialization.Serializable

@Serializable
data class QueuedDecline(
    var id: String,
    var ts: Double,
)
