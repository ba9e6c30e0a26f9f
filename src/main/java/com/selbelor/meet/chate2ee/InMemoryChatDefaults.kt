/*
 * Holds long maps and string lists in two HashMaps by key, with every access locked on the
 * instance; a missing key reads as empty.
 */
package com.selbelor.meet.chate2ee

/**
 * Thread-safe in-memory [ChatDefaults].
 */
class InMemoryChatDefaults : ChatDefaults {
    private val maps = HashMap<String, Map<String, Long>>()
    private val lists = HashMap<String, List<String>>()

    @Synchronized
    override fun longMap(key: String): Map<String, Long> = maps[key] ?: emptyMap()

    @Synchronized
    override fun setLongMap(key: String, value: Map<String, Long>) {
        // Setters store copies, so later edits by the caller stay out.
        maps[key] = value.toMap()
    }

    @Synchronized
    override fun stringList(key: String): List<String> = lists[key] ?: emptyList()

    @Synchronized
    override fun setStringList(key: String, value: List<String>) {
        lists[key] = value.toList()
    }
}
