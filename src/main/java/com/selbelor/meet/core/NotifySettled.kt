package com.selbelor.meet.core

/*
 * Remembers how notification events were settled, by event id.
 */
interface NotifySettled {
    /** Record how the event [id] was settled. */
    fun add(id: String, how: String)
    /** The recorded settlement for [id], or null if none was recorded. */
    fun how(id: String): String?
    /** Drop every record. */
    fun wipe()
}
