/*
 * Builds the snapshot the phone sends to the watch. When the gate is off, it returns an off
 * snapshot and keeps no chats. Otherwise it keeps the newest chats up to the cap, clamps unread
 * counts, and blanks previews that are disabled or hidden. messages trims a conversation to its
 * newest entries, keeps them oldest first, and blanks their text when previews are off.
 */
package com.selbelor.meet.watch

import java.time.Instant
import kotlin.math.max

object WatchSnapshots {
    data class Chat(
        val id: String,
        val title: String,
        val unread: Int,
        val at: Double,
        val from: String,
        val last: String,
        val hidden: Boolean,
    )

    fun build(
        gate: WatchGate.Result,
        now: Instant,
        me: String,
        status: String,
        previews: Boolean,
        chats: List<Chat>,
        call: WatchCall?,
        incoming: WatchIncoming?,
    ): WatchSnapshot {
        /**
         * An off snapshot carries only the gate's state, its reason and the time.
         */
        if (!gate.isOn) return WatchSnapshot.off(gate.state, gate.reason, now)
        /**
         * Sorting newest first before take keeps the most recent 20 chats, so with 25 chats the 5
         * oldest are dropped.
         */
        val item = chats.sortedByDescending { it.at }.take(WatchWire.chatsMax).map {
            WatchChat(
                id = it.id,
                title = it.title,
                unread = max(0, it.unread),
                at = it.at.toLong(),
                from = it.from,
                last = if (previews && !it.hidden) it.last else "",
            )
        }
        /**
         * Valid for life seconds, so sent 1000 gives until 44200.
         */
        return WatchSnapshot(
            state = WatchWire.stateOn,
            sent = now.epochSecond,
            until = now.epochSecond + WatchWire.life,
            me = me,
            // Unknown statuses fall back to "available".
            status = if (WatchWire.statuses.any { it.state == status }) status else "available",
            previews = previews,
            chats = item,
            call = call,
            incoming = incoming,
        )
    }

    /**
     * Sorting ascending and then calling takeLast keeps the newest 20 messages while leaving them
     * in oldest-first order.
     */
    fun messages(all: List<WatchMessage>, previews: Boolean): List<WatchMessage> =
        all.sortedBy { it.at }.takeLast(WatchWire.messagesMax).map { if (previews) it else it.copy(text = "") }
}
