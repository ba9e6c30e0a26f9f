package com.selbelor.meet.chate2ee

import com.selbelor.meet.notify.NotifyCache

/// Exported notification state: stream keys, per-conversation epochs,
/// deletions and the cached heads.
data class ChatNotifyExport(
    val keys: MutableList<Key> = ArrayList(),
    val epochs: MutableMap<String, Long> = LinkedHashMap(),   // cid → epoch
    val deletes: MutableList<Delete> = ArrayList(),
    val heads: MutableMap<String, NotifyCache.Head> = LinkedHashMap()
) {
    data class Key(val id: String, val cid: String, val key: ByteArray, val used: Double) {
        // Compares the key bytes by content, not by array identity.
        override fun equals(other: Any?): Boolean =
            other is Key && other.id == id && other.cid == cid && other.key.contentEquals(key) && other.used == used

        /**
         * Hashes the key bytes by content so that keys equal under equals also hash alike. A data
         * class would hash the array by identity.
         */
        override fun hashCode(): Int = listOf(id, cid, used).hashCode() * 31 + key.contentHashCode()
    }

    data class Delete(val cid: String, val mid: String, val s: Long)
}
