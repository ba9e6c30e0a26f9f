package com.selbelor.meet.chat

/** A reference to a message in a conversation, for notifications. */
data class NotifyMessageRef(
    val conv: String,
    val id: String,
    val ts: Double,
    val thread: String?,
    val gone: Boolean,
)
