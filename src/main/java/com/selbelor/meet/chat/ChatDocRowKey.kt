package com.selbelor.meet.chat

/** One document-update row identity. */
data class ChatDocRowKey(val device: String, val e: Long, val c: Long)
