package com.selbelor.meet.core

/** Lenient number reads for stage and call payloads, where JSON numbers may arrive as any Number. */
object StageNumber {
    /** The value as a Double; 0.0 when it is missing or not a number. */
    fun double(value: Any?): Double = optional(value) ?: 0.0

    /** The value as a Double; null when it is missing or not a number. */
    fun optional(value: Any?): Double? = (value as? Number)?.toDouble()
}
