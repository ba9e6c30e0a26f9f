package com.selbelor.meet.notify

import java.time.Instant

/**
 * What is needed to filter and name an incoming call.
 *
 * @property dndUntil do-not-disturb end, in epoch seconds
 * @property ringtone the ringtone file name, or empty
 */
data class NotifyCallState(
    val me: String,
    val device: String,
    val people: Map<String, String>,
    val levels: Map<String, String>,
    val titles: Map<String, String>,
    val kinds: Map<String, String>,
    val meetings: Map<String, String>,
    val settled: Set<String>,
    val dndUntil: Long,
    val ringtone: String,
) {
    /**
     * Strictly greater, so do-not-disturb is already off at the dndUntil second itself and for any
     * past value.
     */
    fun dnd(now: Instant): Boolean = dndUntil > now.seconds

    /**
     * The lowest of the conversation's level and the caller's DM level;
     * an unset level counts as "all".
     */
    fun callLevel(conv: String, caller: String): String =
        NotifyLevel.lowest(levels[conv] ?: "all", levels["dm:$caller"] ?: "all")

    /**
     * The name shown for an incoming call, built from the caller's name, the
     * conversation title (none for a DM) and the meeting title of the room.
     */
    fun callerName(kind: String, from: String, conv: String, room: String): String {
        val caller = NotifyPreview.name(people[from], from)
        // An unrecorded kind counts as a DM when the key starts with "dm:", otherwise it stays
        // empty.
        val k = kinds[conv] ?: if (conv.startsWith("dm:")) "dm" else ""
        // A DM never contributes a title, even when one is stored.
        val title = if (k == "dm") "" else NotifyPreview.clean(titles[conv] ?: "")
        val meeting = NotifyPreview.clean(meetings[room] ?: "")
        return NotifyWords.callKitName(kind, caller, title, k, meeting)
    }
}
