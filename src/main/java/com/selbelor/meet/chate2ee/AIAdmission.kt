/*
 * Decides whether a model request fits by estimating its tokens, the KV-cache bytes it needs and
 * its expected latency, then checking these against context size, free memory and a deadline.
 * Callers estimate input tokens with estimateTokens, take an output cap from maxOutput and pass
 * the model shape and throughput to admit. admit returns a result of admit, unknown, context,
 * memory or deadline.
 */
package com.selbelor.meet.chate2ee

data class AIAdmission(
    var result: String,
    var tokensIn: Long,
    var total: Long,
    var kvNeed: Long? = null,
    var expectedMs: Long? = null,
) {
    val admitted: Boolean get() = result == "admit"

    companion object {
        /** Output-token budget per activity. */
        val maxOutput: Map<String, Long> = mapOf(
            "search" to 512L,
            "catch_up" to 1024L,
            "notes" to 2048L,
            "summary" to 2048L,
            "brief" to 2048L,
            "assist" to 256L,
        )

        /** Deadline bucket for an activity; anything but search/assist falls back to catch-up. */
        fun deadlineKey(activity: String): String =
            if (activity == "search" || activity == "assist") "search"
            else "catch_up"

        /** ASCII code points / 3 (rounded up), plus one token per non-ASCII code point. */
        fun estimateTokens(text: String): Long {
            var heavy = 0L
            var light = 0L
            for (cp in text.codePoints().iterator()) {
                if (cp < 0x80) light++ else heavy++
            }
            // Each started group of three ASCII code points counts as one token. For example,
            // "hello" gives (5+2)/3 = 2 and "héllo" gives (4+2)/3 + 1 = 3.
            return (light + 2) / 3 + heavy
        }

        /** KV cache dtype → byte width; null = unsupported. */
        fun kvBytes(kvCache: String): Long? =
            when (kvCache) {
                "fp16", "bf16" -> 2L
                "fp8", "int8" -> 1L
                else -> null
            }

        private fun ceilDiv(a: Long, b: Long): Long = (a + b - 1) / b

        /**
         * Admission check. The caller supplies `prefillTPS`/`decodeTPS`
         * (both > 0) and `queueMs`; with `frontier`, `freeKVBytes` is not
         * required and memory is not checked.
         */
        fun admit(
            tokensIn: Long,
            maxOutput: Long,
            layers: Long?,
            kvHeads: Long?,
            headDim: Long?,
            kvCache: String?,
            contextTokens: Long?,
            freeKVBytes: Long?,
            prefillTPS: Long?,
            decodeTPS: Long?,
            queueMs: Long?,
            deadlineMs: Long,
            frontier: Boolean = false,
        ): AIAdmission {
            val total = tokensIn + maxOutput
            val kvBytes = if (kvCache != null) kvBytes(kvCache) else null
            if (layers == null || kvHeads == null || headDim == null || kvBytes == null ||
                contextTokens == null || (!frontier && freeKVBytes == null) ||
                prefillTPS == null || prefillTPS <= 0 || decodeTPS == null || decodeTPS <= 0 ||
                queueMs == null
            ) {
                // Any missing input, an unsupported dtype or a non-positive rate gives unknown,
                // and kvNeed and expectedMs stay null.
                return AIAdmission("unknown", tokensIn, total)
            }
            // Counts keys and values per token per layer. For example, 1000 total tokens with the
            // AppleModelCard shape give 2*1000*56*8*128*2 = 229,376,000 bytes.
            val kvNeed = (2 * total) * layers * kvHeads * headDim * kvBytes
            // For example, a queue of 100 ms, 500 input tokens at 1000 tps and 256 output tokens
            // at 20 tps give 100 + 500 + 12800 = 13400 ms.
            val expectedMs = queueMs + ceilDiv(tokensIn * 1000, prefillTPS) +
                ceilDiv(1000 * maxOutput, decodeTPS)
            val v = AIAdmission("admit", tokensIn, total, kvNeed, expectedMs)
            // Only the first failing check is recorded, in the order context, memory, deadline.
            // The memory check is skipped for frontier.
            when {
                total > contextTokens -> v.result = "context"
                !frontier && freeKVBytes != null && kvNeed > freeKVBytes -> v.result = "memory"
                expectedMs > deadlineMs -> v.result = "deadline"
            }
            return v
        }
    }
}
