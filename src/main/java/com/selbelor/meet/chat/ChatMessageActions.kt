package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatMessage

/** Callbacks for the actions on a chat message. */
data class ChatMessageActions(
    val reply: (ChatMessage) -> Unit = {},
    val edit: (ChatMessage) -> Unit = {},
    val thread: (ChatMessage) -> Unit = {},
    val jump: (String) -> Unit = {},
)
