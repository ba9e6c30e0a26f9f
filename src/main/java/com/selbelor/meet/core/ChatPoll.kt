/*
 * Parses a poll from a loosely typed map into a mutable data class whose vote total and closed
 * flag are derived from its fields; merge lets an update keep the locally known own choices when
 * it carries none.
 */
package com.selbelor.meet.core

/** A live poll. */
data class ChatPoll(
    var id: String,
    var question: String,
    var options: List<ChatPollOption>,
    var multiple: Boolean,
    var anonymous: Boolean,
    var closed: Double?,
    var by: String,
    var voters: Map<String, List<String>>?,
    var mine: List<String>?,
) {
    /**
     * Sum of option votes as Long, e.g. options with 3 and 4 votes give 7; no options give 0.
     */
    val total: Long get() = options.sumOf { it.votes }
    val isClosed: Boolean get() = closed != null

    /** Keeps the current `mine` when the update carries none. */
    fun merge(update: ChatPoll): ChatPoll =
        if (update.mine == null) update.copy(mine = mine) else update

    companion object {
        fun from(value: Any?): ChatPoll? {
            val m = value as? Map<String, Any?> ?: return null
            // A missing or empty id rejects the whole poll with null.
            val id = m.str("id")?.takeIf { it.isNotEmpty() } ?: return null
            // Options without an id are dropped; missing votes count as 0.
            val options = (m.dicts("options") ?: emptyList()).mapNotNull { d ->
                ChatPollOption(
                    id = d.str("id") ?: return@mapNotNull null,
                    text = d.str("text").orEmpty(),
                    votes = chatInt(d["votes"], 2147483647L) ?: 0L,
                )
            }
            val voters = stringLists(m["voters"])
            return ChatPoll(
                id = id,
                question = m.str("question").orEmpty(),
                options = options,
                multiple = m.bool("multiple") ?: false,
                anonymous = m.bool("anonymous") ?: false,
                closed = chatNumber(m["closed"]),
                by = m.str("by").orEmpty(),
                voters = voters,
                mine = m.strings("mine"),
            )
        }
    }
}
