package com.selbelor.meet.chate2ee

/** One row of the AI history list: a thin view over the record's CJSON payload. Every field
 * falls back to an empty/neutral default when the payload lacks it, rather than throwing. */
data class ChatAIHistoryItem(
    val id: String,         // the record id
    val ts: Double,         // the record's timestamp
    val payload: CJSON      // the record body
) {
    /** The question, or "". */
    val question: String get() = payload["q"]?.text ?: ""

    /** The answer, or "". */
    val answer: String get() = payload["a"]?.text ?: ""

    /** True only when the payload's `trunc` flag is true. */
    val truncated: Boolean get() = payload["trunc"]?.boolean == true

    /** The exchange's outcome, or "". */
    val outcome: String get() = payload["outcome"]?.text ?: ""

    /** The outcome code, or "". */
    val code: String get() = payload["code"]?.text ?: ""

    /** The serving tier, or "". */
    val tier: String get() = payload["tier"]?.text ?: ""

    /** The model name, or "". */
    val model: String get() = payload["model"]?.text ?: ""

    /** The activity, or "". */
    val activity: String get() = payload["activity"]?.text ?: ""

    /** The cited sources for this answer; entries that don't parse are skipped. */
    val cites: List<ChatAIRecord.Cite> get() =
        payload["cites"]?.list.orEmpty().mapNotNull { ChatAIRecord.Cite.from(it) }
}
