package com.selbelor.meet.core

/** The list rules for text threads and their messages: order, unread totals, read marks, merging. */
object SmsThreads {
    /** Newest activity first; threads with the same time keep their order. */
    fun ordered(threads: List<SmsThread>): List<SmsThread> = threads.sortedByDescending { it.lastTS }

    /** The unread total over all threads, capped at Int.MAX_VALUE. */
    fun unread(threads: List<SmsThread>): Int =
        threads.sumOf { it.unread.toLong() }.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    /**
     * [old] with [new] folded in by id, oldest first. A copy in [new] replaces the one in [old],
     * so a later status (sent, failed) wins.
     */
    fun merge(old: List<SmsMessage>, new: List<SmsMessage>): List<SmsMessage> {
        val byID = LinkedHashMap<String, SmsMessage>()
        for (m in old) byID[m.id] = m
        for (m in new) byID[m.id] = m
        return byID.values.sortedBy { it.ts }
    }

    /**
     * Marks [number]'s thread read up to [up]. With [messages] loaded, inbound ones after [up] stay
     * unread; without them, a mark that reaches the thread's last time clears the count and an
     * older one leaves it. The count never grows here.
     */
    fun read(threads: List<SmsThread>, number: String, up: Double, messages: List<SmsMessage>?): List<SmsThread> =
        threads.map { t ->
            if (t.number != number) return@map t
            val left = when {
                messages != null -> messages.count { it.inbound && it.ts > up }
                up >= t.lastTS -> 0
                else -> t.unread
            }
            t.copy(unread = minOf(t.unread, left))
        }

    /**
     * Takes one new message [m] into [number]'s thread, creating the thread when it is new. An
     * inbound message counts as unread unless the thread is on screen ([looking]); a message older
     * than the thread's last one leaves the last line as it is.
     */
    fun apply(threads: List<SmsThread>, number: String, m: SmsMessage, looking: Boolean): List<SmsThread> {
        val old = threads.firstOrNull { it.number == number }
        val unread = (old?.unread ?: 0) + if (m.inbound && !looking) 1 else 0
        val thread = if (old == null || m.ts >= old.lastTS) SmsThread(number, m.dir, m.text, m.ts, unread)
        else old.copy(unread = unread)
        return ordered(listOf(thread) + threads.filter { it.number != number })
    }
}
