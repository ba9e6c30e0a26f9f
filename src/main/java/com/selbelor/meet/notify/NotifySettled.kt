/*
 * Stores a settlement record for each id as one JSON string in a Defaults store, and each row
 * holds a how value and a ts timestamp in fractional seconds. Reads go through raw(), which parses
 * the JSON and drops any row that is not a map. all() filters rows by age, and add() prunes stale
 * rows before it writes. all and add are synchronized on the object, and ids and how are both
 * derived from all.
 */
package com.selbelor.meet.notify

import com.selbelor.meet.core.Defaults
import com.selbelor.meet.core.JSONSerialization
import java.time.Instant

// Remembers how each notification id was settled; entries expire after `keep` seconds.
object NotifySettled : com.selbelor.meet.core.NotifySettled {
    private var custom: Defaults? = null
    private const val key = "notify_settled"
    const val keep = 7200.0

    /**
     * Falls back to Defaults.standard until a custom store is assigned.
     */
    var defaults: Defaults
        get() = custom ?: Defaults.standard
        set(value) {
            custom = value
        }

    override fun wipe() {
        defaults.remove(key)
    }

    /**
     * A missing key gives an empty map, and inner keys are converted to strings.
     */
    private fun raw() = defaults.string(key)
        ?.let { JSONSerialization.dictionary(it.encodeToByteArray()) }
        ?.mapNotNull { (id, value) -> (value as? Map<*, *>)?.let { id to it.entries.associate { (k, v) -> k.toString() to v } } }
        ?.toMap()
        ?: emptyMap()

    private fun save(value: Map<String, Map<String, Any?>>) =
        defaults.set(key, JSONSerialization.string(value))

    private fun ts(row: Map<String, Any?>) = (row["ts"] as? Number)?.toDouble()

    @Synchronized fun all(now: Instant = Instant.now()): Map<String, String> = buildMap {
        raw().forEach { (id, row) ->
            val at = ts(row) ?: return@forEach
            // A row stays visible while it is strictly younger than keep; with ts 1000.0 it shows
            // until now reaches 8200.0. A row with no numeric ts is skipped, and a how that is not
            // a string becomes empty.
            if (now.seconds - at < keep) put(id, row["how"] as? String ?: "")
        }
    }

    fun ids(now: Instant = Instant.now()): List<String> = all(now).keys.sorted()

    fun how(id: String, now: Instant): String? = all(now)[id]

    override fun how(id: String): String? = how(id, Instant.now())

    @Synchronized fun add(id: String, how: String, now: Instant) {
        // An empty id is ignored and nothing is written.
        if (id.isEmpty()) return
        val seconds = now.seconds
        // A row with no ts counts as 0.0, so it is pruned once now passes keep seconds.
        val next = raw().filterValues { (ts(it) ?: 0.0) > seconds - keep }.toMutableMap()
        // An existing entry is only replaced when it is upgraded to "answered".
        val existing = next[id]?.get("how") as? String
        // For example, an existing "dismissed" followed by "answered" is replaced, but an existing
        // "answered" is never replaced. The pruned map is saved even when the new value is
        // rejected.
        if (existing != null && (existing == "answered" || how != "answered")) {
            save(next)
            return
        }
        next[id] = mapOf("how" to how, "ts" to seconds)
        save(next)
    }

    override fun add(id: String, how: String) = add(id, how, Instant.now())
}
