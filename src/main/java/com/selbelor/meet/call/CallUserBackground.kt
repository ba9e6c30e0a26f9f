package com.selbelor.meet.call

import kotlinx.serialization.Serializable

/** A call background the user added. */
@Serializable
data class CallUserBackground(
    val id: String,
    /** When it was added. */
    val added: Double,
)
