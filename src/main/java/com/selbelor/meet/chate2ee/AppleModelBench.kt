/*
 * Keeps a measured prefill and decode throughput, with the time it was measured, as JSON under a
 * fixed key. save writes it, and load returns it only while it decodes and is younger than maxAge.
 */
package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.Defaults
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class AppleModelBench(
    var prefillTPS: Long,
    var decodeTPS: Long,
    var at: Double, // epoch seconds of the measurement
) {
    companion object {
        /** Maximum age of a stored bench, in seconds (a week). */
        const val maxAge = 604_800.0

        private const val key = "ai.apple-bench.v1"
        /**
         * Unknown fields in stored JSON are ignored rather than failing the decode.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** Tokens per second, floored, at least 1; non-positive durations give 1. */
        fun rate(tokens: Long, seconds: Double): Long =
            if (seconds <= 0) 1L else maxOf(1, (tokens / seconds).toLong())

        fun load(now: Instant = Instant.now()): AppleModelBench? {
            val raw = Defaults.standard.string(key) ?: return null
            val b = try { json.decodeFromString<AppleModelBench>(raw) } catch (_: Exception) { return null }
            // Age is counted in seconds, so a bench saved 604,800 s or more before now is treated
            // as absent.
            return if (now.toEpochMilli() / 1000.0 - b.at < maxAge) b else null
        }
    }

    fun save() {
        val raw = try { json.encodeToString(this) } catch (_: Exception) { return }
        Defaults.standard.set(key, raw)
    }
}
