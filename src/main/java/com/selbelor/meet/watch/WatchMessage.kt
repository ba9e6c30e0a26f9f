package com.selbelor.meet.watch

import kotlinx.serialization.Serializable

/** One chat message; `mine` marks messages sent by this user. */
@Serializable
data class WatchMessage(
    val id: String,
    val from: String,
    val text: String,
    val at: Long,
    val mine: Boolean,
)
