package com.selbelor.meet.notify

import java.time.Instant

/** A snapshot of one delivered notification. */
data class NotifyDelivered(
    val id: String,
    val category: String,
    val info: Map<String, String>,
    val date: Instant,
)
