/*
 * Serializable record of one chat with title, unread count, at value, sender and last text.
 */
package com.selbelor.meet.watch

import kotlinx.serialization.Serializable

@Serializable
data class WatchChat(
    val id: String,
    val title: String,
    val unread: Int,
    val at: Long,
    val from: String,
    val last: String,
)
