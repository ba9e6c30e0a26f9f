package com.selbelor.meet.core

import kotlin.math.floor

/** Lenient readers for loosely typed chat payloads. */

fun chatNumber(value: Any?): Double? = (value as? Number)?.toDouble()

/** A non-negative exact integer no larger than [limit] or 2^53: no NaN, no fraction, no overflow. */
fun chatInt(value: Any?, limit: Long): Long? =
    chatNumber(value)?.takeIf { it.isFinite() && it >= 0 && it == floor(it) && it <= minOf(limit, 9_007_199_254_740_992L).toDouble() }?.toLong()

/** A map of string lists, or null as soon as any value is not a list of strings. */
internal fun stringLists(value: Any?): Map<String, List<String>>? {
    val source = value as? Map<*, *> ?: return null
    return source.entries.associate { (key, values) ->
        val list = values as? List<*> ?: return null
        // A single non-string element likewise makes the whole result null.
        val scopes = list.map { it as? String ?: return null }
        key as String to scopes
    }
}
