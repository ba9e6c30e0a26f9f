package com.selbelor.meet.call

/** A source of boolean preferences; null when a key is unset. */
fun interface E2EESettingsStore {
    /**
     * Null means unset, so each caller applies its own default.
     */
    fun bool(key: String): Boolean?
}
