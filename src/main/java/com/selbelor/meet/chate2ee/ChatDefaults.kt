package com.selbelor.meet.chate2ee

/// A key/value store for string lists and string-to-long maps.
interface ChatDefaults {
    fun stringList(key: String): List<String>
    fun setStringList(key: String, value: List<String>)
    fun longMap(key: String): Map<String, Long>
    fun setLongMap(key: String, value: Map<String, Long>)
}
