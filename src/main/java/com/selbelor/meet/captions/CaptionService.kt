package com.selbelor.meet.captions

import com.selbelor.meet.core.Defaults

/** Reads [key] as a boolean flag; anything but "true" or "false" gives [fallback]. */
fun Defaults.flag(key: String, fallback: Boolean): Boolean {
    // Exact case-sensitive match: "TRUE" or " true" give fallback.
    val value = string(key)
    if (value == "true") return true
    if (value == "false") return false
    return fallback
}
