/*
 * Converts parsed CJSON trees and loosely typed values such as maps, lists and boxed numbers into
 * one sealed IRValue tree, recursing through arrays and objects; object fields keep the input's
 * key order.
 */
package com.selbelor.meet.chate2ee

sealed class IRValue {
    data object Null : IRValue()
    data class Bool(val value: Boolean) : IRValue()
    data class Integer(val value: Long) : IRValue()
    data class Fraction(val value: Double) : IRValue()
    data class Text(val value: String) : IRValue()
    data class Items(val items: List<IRValue>) : IRValue()
    data class Fields(val fields: Map<String, IRValue>) : IRValue()

    companion object {
        fun of(c: CJSON): IRValue = when (c) {
            is CJSON.Obj -> {
                val m = LinkedHashMap<String, IRValue>()
                // putIfAbsent keeps the first of duplicate keys: members a=1 then a=2 give Fields
                // {a=1}.
                for (mem in c.members) m.putIfAbsent(mem.key.decodeToString(), of(mem.value))
                Fields(m)
            }
            is CJSON.Arr -> Items(c.items.map { of(it) })
            is CJSON.Str -> Text(c.bytes.decodeToString())
            is CJSON.Num -> Integer(c.value)
            is CJSON.Bool -> Bool(c.value)
        }

        /**
         * Int and Long become Integer, other Number types become Fraction, and any unmatched type
         * becomes Null.
         */
        fun json(v: Any?): IRValue = when (v) {
            null -> Null
            is String -> Text(v)
            is Boolean -> Bool(v)
            is Long -> Integer(v)
            is Int -> Integer(v.toLong())
            is Double -> Fraction(v)
            is Number -> Fraction(v.toDouble())
            is List<*> -> Items(v.map { json(it) })
            is Map<*, *> -> {
                val m = LinkedHashMap<String, IRValue>()
                // Keys are stringified, so an Int 1 and a String "1" collide and the later entry
                // overwrites the earlier one.
                for ((k, value) in v) m[k.toString()] = json(value)
                Fields(m)
            }
            else -> Null
        }
    }
}
