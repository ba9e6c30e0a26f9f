package com.selbelor.meet.chate2ee

import kotlinx.serialization.Serializable

/**
 * head is recomputed from seq and hashes on every read.
 */
@Serializable
data class ChatHeadRecord(var seq: Long, var hashes: List<String>) {
    // Head hash is the last hex entry, or the zero hash when absent or not decodable.
    val head: ChatE2EE.Head
        get() = ChatE2EE.Head(seq, hashes.lastOrNull()?.let { ChatE2EE.unhex(it) } ?: ChatE2EE.zeroHash)
}
