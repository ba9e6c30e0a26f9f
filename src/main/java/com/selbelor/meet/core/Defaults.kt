/*
 * Key-value settings contract with a process-wide instance: standard creates an in-memory store on
 * first read unless install has already supplied one.
 */
package com.selbelor.meet.core

interface Defaults {
    fun bool(key: String): Boolean
    fun double(key: String): Double?
    fun string(key: String): String?
    fun set(key: String, value: Boolean)
    fun set(key: String, value: Double)
    operator fun set(key: String, value: String?)
    fun contains(key: String): Boolean
    fun remove(key: String)

    /**
     * Uses the default only when the key is absent, so a stored false is returned as false.
     */
    fun bool(key: String, default: Boolean): Boolean =
        if (contains(key)) bool(key) else default

    companion object {
        @Volatile private var installed: Defaults? = null

        val standard: Defaults
            get() = installed ?: InMemoryDefaults().also { installed = it }

        fun install(defaults: Defaults) { installed = defaults }
    }
}
