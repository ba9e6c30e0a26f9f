package com.selbelor.meet.chate2ee

import java.io.File

/** An encrypted file on disk with its transfer metadata. */
data class ChatEncryptedFile(
    val stream: File,
    val fid: String,
    val key: ByteArray,
    val size: Long,
    val sha256: String,
)
