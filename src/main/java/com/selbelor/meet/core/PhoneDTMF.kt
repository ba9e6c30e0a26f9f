package com.selbelor.meet.core

/** Touch-tone keys for a phone keypad. */
object PhoneDTMF {
    /** Keypad layout — `1..9`, `*`, `0`, `#`. */
    val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#")

    /** The phone-standard DTMF code for a key: `*`=10, `#`=11. Null for anything that isn't a key. */
    fun code(digit: String): Int? = when (digit) {
        "*" -> 10
        "#" -> 11
        else -> digit.singleOrNull()?.takeIf { it in '0'..'9' }?.let { it - '0' }
    }
}
