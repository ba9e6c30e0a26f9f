package com.selbelor.meet.chat

import java.io.File

/** One pending share — identified by the on-disk URL it points at. */
data class ChatShareItem(val url: File) {
    /**
     * Two items with the same path get the same id and are also equal.
     */
    val id: String get() = url.path
}
