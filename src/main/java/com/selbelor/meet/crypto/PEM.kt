package com.selbelor.meet.crypto

import java.util.Base64

// PEM — base64 framing between the -----BEGIN x----- / -----END x----- markers.
object PEM {
    fun encode(der: ByteArray, label: String): String {
        val base64 = Base64.getEncoder().encodeToString(der)
        // The base64 body is wrapped at 64 characters per line.
        val chunks = base64.chunked(64).joinToString("\n")
        return "-----BEGIN $label-----\n$chunks\n-----END $label-----\n"
    }

    /** Blocks with the given label, decoded from base64. */
    fun decodeAll(pem: String, label: String): List<ByteArray> {
        val result = mutableListOf<ByteArray>()
        val begin = "-----BEGIN $label-----"
        val end = "-----END $label-----"
        var cursor = 0
        while (true) {
            // Blocks with other labels are passed over; the search resumes after each END marker.
            val start = pem.indexOf(begin, cursor)
            if (start < 0) break
            val bodyStart = start + begin.length
            val stop = pem.indexOf(end, bodyStart)
            // A BEGIN without a matching END ends the scan.
            if (stop < 0) break
            // Line breaks and other whitespace are stripped before decoding.
            val cleaned = pem.substring(bodyStart, stop).filterNot { it.isWhitespace() }
            try {
                // Only bodies whose length is a multiple of 4 are decoded.
                require(cleaned.length % 4 == 0)
                // Bad base64 also lands in the catch, so only that block is dropped.
                result.add(Base64.getDecoder().decode(cleaned))
            } catch (e: IllegalArgumentException) {
                // skip the malformed block
            }
            cursor = stop + end.length
        }
        return result
    }
}
