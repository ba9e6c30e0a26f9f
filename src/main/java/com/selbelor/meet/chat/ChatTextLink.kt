package com.selbelor.meet.chat

/** A link found inside message text, with its start and end offsets. */
data class ChatTextLink(val start: Int, val end: Int, val url: String)
