/*
 * Stores typed settings in one private SharedPreferences file; each read casts the full map's
 * value, so a key stored as another type reads as null or false.
 */
package com.selbelor.meet.core

import android.content.Context
import android.content.SharedPreferences

/** [Defaults] backed by [SharedPreferences]; doubles are stored as their raw bits in a long. */
class SharedPreferencesDefaults(context: Context) : Defaults {
    private val prefs = context.getSharedPreferences("com.selbelor.LucidMeet", Context.MODE_PRIVATE)

    override fun string(key: String): String? = prefs.all[key] as? String
    override fun set(key: String, value: String?) {
        // A null value removes the key instead of storing anything.
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    override fun bool(key: String): Boolean = prefs.all[key] as? Boolean ?: false
    override fun set(key: String, value: Boolean) { prefs.edit().putBoolean(key, value).apply() }

    /**
     * Raw bits round-trip exactly, so NaN and negative zero come back unchanged.
     */
    override fun double(key: String): Double? = (prefs.all[key] as? Long)?.let { Double.fromBits(it) }
    override fun set(key: String, value: Double) { prefs.edit().putLong(key, value.toRawBits()).apply() }

    override fun contains(key: String): Boolean = prefs.contains(key)
    override fun remove(key: String) { prefs.edit().remove(key).apply() }
}
