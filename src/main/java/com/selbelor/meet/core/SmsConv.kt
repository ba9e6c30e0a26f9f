package com.selbelor.meet.core

/** The text-thread `conv` id, scoped by number — `sms:<number>`. */
object SmsConv {
    const val prefix = "sms:"
    /**
     * The number is not checked here; number() only returns it when it is valid.
     */
    fun of(number: String): String = "$prefix$number"
    /** The number behind an sms conv id, or null for any other thread or an invalid number. */
    fun number(conv: String): String? =
        if (conv.startsWith(prefix)) conv.substring(prefix.length).takeIf { SmsNumber.valid(it) } else null
}
