package com.selbelor.meet.core

/** One text thread: the other party's number, the latest message, the unread count. */
data class SmsThread(
    val number: String, val lastDir: String, val lastText: String, val lastTS: Double, val unread: Int,
) {
    val conv: String get() = SmsConv.of(number)
    val title: String get() = SmsNumber.format(number)
    companion object {
        /** Parse one clean thread from a wire dictionary; null when it has no usable number. */
        fun from(value: Any?): SmsThread? {
            val d = value as? Map<String, Any?> ?: return null
            val number = str(d, "number") ?: return null
            if (!SmsNumber.valid(number)) return null
            // With no "last" dictionary the thread reads as outbound, empty text, ts 0.0.
            val last = dict(d, "last") ?: emptyMap()
            return SmsThread(
                number, if (str(last, "dir") == "in") "in" else "out",
                str(last, "text") ?: "", chatNumber(last["ts"]) ?: 0.0,
                (chatInt(d["unread"], Int.MAX_VALUE.toLong()) ?: 0L).toInt())
        }
        // Unparseable entries are dropped before SmsThreads.ordered sorts what remains.
        fun list(value: Any?) = SmsThreads.ordered((value as? List<*>)?.mapNotNull { from(it) }.orEmpty())
    }
}
