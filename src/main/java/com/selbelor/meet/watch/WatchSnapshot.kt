package com.selbelor.meet.watch

import java.time.Instant
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * A serializable snapshot of the watch state: whether watching is on, when it was sent,
 * and the optional chats, call and incoming details.
 */
@Serializable
data class WatchSnapshot(
    @Required val v: Int = 1,
    val state: String,
    val sent: Long,
    val until: Long? = null,
    val reason: String? = null,
    val me: String? = null,
    val status: String? = null,
    val previews: Boolean? = null,
    val chats: List<WatchChat>? = null,
    val call: WatchCall? = null,
    val incoming: WatchIncoming? = null,
) {
    val isOn: Boolean get() = state == "on"

    /** An "on" snapshot is stale once `until` (epoch seconds) has passed, or when it has no `until`. */
    fun stale(now: Instant): Boolean {
        // Snapshots that are not "on" never go stale.
        if (!isOn) return false
        val u = until
        // until is in epoch seconds, so it is scaled to millis; until = 5 is stale from 5000 ms
        // on, inclusive.
        if (u != null) return u * 1000L <= now.toEpochMilli()
        // Reached only when on, so an "on" snapshot without until is always stale.
        return isOn
    }

    companion object {
        fun off(state: String = "off", reason: String, now: Instant): WatchSnapshot =
            WatchSnapshot(state = state, sent = now.epochSecond, reason = reason)
    }
}
