package com.selbelor.meet.chat

import kotlinx.serialization.Serializable

/** Cached last message of a chat: sender id, sender name, text and timestamp. */
@Serializable
data class ChatLastCache(
    var from: String,
    var fromName: String,
    var text: String,
    var ts: Double,
)
