package com.selbelor.meet.chat

import com.selbelor.meet.chate2ee.ChatFileDescriptor

/** A finished upload (file id, descriptor and message map). */
data class ChatUploaded(
    val fileID: String,
    val descriptor: ChatFileDescriptor?,
    val message: Map<String, Any?>?,
)
