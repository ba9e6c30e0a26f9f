package com.selbelor.meet.chat

/** Progress of a file upload. */
data class ChatUpload(
    val id: String,
    val conv: String,
    val name: String,
    val size: Long,
    var sent: Long,
    var error: String,
)
