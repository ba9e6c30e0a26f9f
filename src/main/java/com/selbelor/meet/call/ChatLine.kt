package com.selbelor.meet.call

/** One row in the meeting chat. */
data class ChatLine(
    val id: String,
    val kind: String,
    val from: String,
    val name: String,
    val principal: String,
    val text: String,
    val ts: Double,
    var reactions: Map<String, List<String>> = emptyMap(),
    var rseq: Int? = null,
    var late: Boolean = false,
    var durMs: Int? = null,
    /** Where this line entered the stream. */
    var source: Source = Source.live,
    var by: String = "",
) {
    /**
     * rawValue is the constant's name, so renaming a constant changes the string it produces.
     */
    enum class Source {
        live, burst, fetched, missed;

        val rawValue: String
            get() = name
    }
}
