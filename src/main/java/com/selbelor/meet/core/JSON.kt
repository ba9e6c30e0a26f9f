package com.selbelor.meet.core

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * JSON to and from plain Kotlin values: an object is a `Map<String, Any?>` in document order,
 * an array a `List<Any?>`, a string a String, true/false a Boolean, null is null. A number
 * written without a fraction or exponent reads as a Long (a Double past the Long range);
 * any other number reads as a Double. Writing takes the same shapes back; a whole Double
 * is written without ".0", so 443.0 goes out as 443.
 */
object JSONSerialization {
    private val json = Json

    /** Compact UTF-8 JSON for [value]. Throws IllegalArgumentException for anything that
     *  is not JSON-shaped (a non-string key, a non-finite number, any other type). */
    fun data(value: Any?): ByteArray = string(value).encodeToByteArray()

    /** Compact JSON text for [value]; throws like [data]. */
    fun string(value: Any?): String = element(value).toString()

    /** [value] as a kotlinx [JsonElement]; throws like [data]. */
    fun element(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Int, is Long, is Short, is Byte -> JsonPrimitive((value as Number).toLong())
        is Double, is Float -> {
            val d = (value as Number).toDouble()
            require(d.isFinite()) { "JSON has no $d" }
            // Whole values inside the exact range go out as integers.
            if (d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15) JsonPrimitive(d.toLong()) else JsonPrimitive(d)
        }
        is Number -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associateTo(LinkedHashMap()) { (k, v) ->
            require(k is String) { "JSON object keys must be strings" }
            k to element(v)
        })
        is Iterable<*> -> JsonArray(value.map { element(it) })
        is Array<*> -> JsonArray(value.map { element(it) })
        else -> throw IllegalArgumentException("${value.javaClass.simpleName} is not JSON")
    }

    /** The top-level JSON object in [data], or null when it is not valid JSON or not an object. */
    fun dictionary(data: ByteArray): Map<String, Any>? {
        @Suppress("UNCHECKED_CAST")
        return parseOrNull(data) as? Map<String, Any>
    }

    /** Any JSON value in [data]; throws on invalid UTF-8 or invalid JSON. JSON null is null. */
    fun jsonObject(data: ByteArray): Any? {
        val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString()
        return value(json.parseToJsonElement(text))
    }

    /** Any JSON value in [data], or null when it isn't JSON. */
    fun parseOrNull(data: ByteArray): Any? =
        try { jsonObject(data) } catch (e: CharacterCodingException) { null } catch (e: IllegalArgumentException) { null }

    /** Any JSON value in [text], or null when it isn't JSON. */
    fun parseOrNull(text: String): Any? =
        try { value(json.parseToJsonElement(text)) } catch (e: IllegalArgumentException) { null }

    private fun value(e: JsonElement): Any? = when (e) {
        is JsonNull -> null
        is JsonObject -> e.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k to value(v) }
        is JsonArray -> e.map { value(it) }
        is JsonPrimitive -> when {
            e.isString -> e.content
            e.content == "true" -> true
            e.content == "false" -> false
            e.content.any { it == '.' || it == 'e' || it == 'E' } -> e.content.toDouble()
            else -> e.content.toLongOrNull() ?: e.content.toDouble()
        }
    }
}

// Field readers for decoded JSON, in both call forms: `str(d, "k")` and `d.str("k")`.
// A missing field or one of another type reads as null.

fun str(d: Map<out Any?, Any?>?, key: String): String? = d?.get(key) as? String
@JvmName("strExt")
fun Map<out Any?, Any?>.str(key: String): String? = str(this, key)

fun bool(d: Map<out Any?, Any?>?, key: String): Boolean? = d?.get(key) as? Boolean
@JvmName("boolExt")
fun Map<out Any?, Any?>.bool(key: String): Boolean? = bool(this, key)

/** A whole number that fits an Int; 2.5 or a string is null. */
fun int_(d: Map<out Any?, Any?>?, key: String): Int? {
    val n = d?.get(key) as? Number ?: return null
    val x = n.toDouble()
    return if (x == Math.rint(x) && x >= Int.MIN_VALUE && x <= Int.MAX_VALUE) n.toInt() else null
}
@JvmName("int_Ext")
fun Map<out Any?, Any?>.int_(key: String): Int? = int_(this, key)
fun int(d: Map<out Any?, Any?>?, key: String): Int? = int_(d, key)
@JvmName("intExt")
fun Map<out Any?, Any?>.int(key: String): Int? = int_(this, key)

fun double_(d: Map<out Any?, Any?>?, key: String): Double? = (d?.get(key) as? Number)?.toDouble()
@JvmName("double_Ext")
fun Map<out Any?, Any?>.double_(key: String): Double? = double_(this, key)

fun dict(d: Map<out Any?, Any?>?, key: String): Map<String, Any?>? = dictOf(d?.get(key))
@JvmName("dictExt")
fun Map<out Any?, Any?>.dict(key: String): Map<String, Any?>? = dict(this, key)

/** A list of objects; one element that isn't an object makes the whole field null. */
fun dicts(d: Map<out Any?, Any?>?, key: String): List<Map<String, Any?>>? {
    val a = d?.get(key) as? List<*> ?: return null
    return a.map { dictOf(it) ?: return null }
}
@JvmName("dictsExt")
fun Map<out Any?, Any?>.dicts(key: String): List<Map<String, Any?>>? = dicts(this, key)

/** A list of strings; one element that isn't a string makes the whole field null. */
fun strings(d: Map<out Any?, Any?>?, key: String): List<String>? {
    val a = d?.get(key) as? List<*> ?: return null
    return a.map { it as? String ?: return null }
}
@JvmName("stringsExt")
fun Map<out Any?, Any?>.strings(key: String): List<String>? = strings(this, key)

/** [any] as a JSON object, or null when it is not a map. Keys are not checked. */
@Suppress("UNCHECKED_CAST")
fun dictOf(any: Any?): Map<String, Any?>? = any as? Map<String, Any?>
@JvmName("dictOfExt")
fun Any?.dictOf(): Map<String, Any?>? = dictOf(this)

/** [s] without leading and trailing whitespace and line breaks. */
fun trimSpaces(s: String): String = s.trim()
