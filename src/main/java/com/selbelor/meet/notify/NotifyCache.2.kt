package com.selbelor.meet.notify

/** Equal when both maps hold the same keys with byte arrays of equal content. */
internal fun bytesMapEqual(a: Map<String, ByteArray>, b: Map<String, ByteArray>) =
    a.size == b.size && a.all { (k, v) ->
        val o = b[k] ?: return@all false
        // Arrays compare by identity with ==, so contents are compared; a key absent from b fails
        // the whole check.
        o.contentEquals(v)
    }

/** Order-independent hash over keys and byte array contents. */
internal fun bytesMapHash(a: Map<String, ByteArray>) =
    a.entries.sumOf { (k, v) -> (k.hashCode()) xor v.contentHashCode() }
