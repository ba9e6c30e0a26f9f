package com.selbelor.meet.core

import java.security.MessageDigest

/** Meet room ids derived from Chat identifiers. */
object ChatCallRoom {
    /** Symmetric: "dm-" + the first 16 hex chars of `sha256(sorted(a,b) joined by "|")`. */
    fun dm(a: String, b: String): String {
        // Trimming, lowercasing and sorting make dm(a, b) equal dm(b, a), whatever the order, case
        // or surrounding spaces.
        val pair = listOf(a.trim().lowercase(), b.trim().lowercase()).sorted().joinToString("|")
        val digest = MessageDigest.getInstance("SHA-256").digest(pair.encodeToByteArray())
        // Taking 16 hex chars keeps 64 bits of the digest.
        return "dm-" + digest.joinToString("") { "%02x".format(it) }.take(16)
    }

    /** "cv-" + the id (the `c-` prefix stripped, otherwise `:`→`-`), lowercased, capped to 40 chars. */
    fun channel(id: String): String {
        val link = if (id.startsWith("c-")) id.drop(2) else id.replace(":", "-")
        return "cv-$link".lowercase().take(40)
    }
}
