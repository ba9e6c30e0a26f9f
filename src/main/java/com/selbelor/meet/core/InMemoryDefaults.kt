/*
 * Keeps string, boolean and double settings in one synchronized hash map, so a key holds whichever
 * type was last set. Each reader casts the stored value and returns null, or false for booleans,
 * when the key is absent or holds another type.
 */
package com.selbelor.meet.core

/** In-memory `Defaults`. */
class InMemoryDefaults : Defaults {
    private val values = HashMap<String, Any>()

    @Synchronized
    override fun string(key: String): String? = values[key] as? String

    @Synchronized
    override fun set(
        key: String,
        value: String?,
    ) {
        // A null string deletes the key, so contains then reports false.
        if (value == null) {
            values.remove(key)
        } else {
            values[key] = value
        }
    }

    @Synchronized
    override fun bool(key: String): Boolean = values[key] as? Boolean ?: false

    @Synchronized
    override fun set(
        key: String,
        value: Boolean,
    ) {
        values[key] = value
    }

    @Synchronized
    override fun double(key: String): Double? = values[key] as? Double

    @Synchronized
    override fun set(
        key: String,
        value: Double,
    ) {
        values[key] = value
    }

    @Synchronized
    override fun contains(key: String): Boolean = values.containsKey(key)

    @Synchronized
    override fun remove(key: String) {
        values.remove(key)
    }

    // bool(key, default) has the interface's default body.
}
