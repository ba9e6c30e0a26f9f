/*
 * Builds a mutable snapshot of breakout rooms, assignments, timers and an optional broadcast
 * message from an untyped map, and finds the room a participant belongs to. The companion's from
 * falls back to defaults for missing or mistyped keys.
 */
package com.selbelor.meet.core

data class BreakoutState(
    var main: String,
    var by: String,
    var open: Boolean,
    var canReturn: Boolean,
    var rooms: List<BreakoutRoom>,
    var assign: Map<String, String>,
    var endsAt: Double?,
    var returnAt: Double?,
    var message: Message?,
) {
    data class Message(val text: String, val ts: Double, val name: String)

    fun room(of: String): BreakoutRoom? {
        /**
         * An explicit assignment wins; if it names an unknown room id, membership lists decide
         * instead.
         */
        assign[of]?.let { id -> rooms.firstOrNull { it.id == id }?.let { return it } }
        return rooms.firstOrNull { it.members.contains(of) }
    }

    fun roomWithID(id: String): BreakoutRoom? = rooms.firstOrNull { it.id == id }

    companion object {
        fun from(any: Any?, room: String = ""): BreakoutState? {
            val d = dictOf(any) ?: return null
            val msg = dict(d, "message")
            // The main room falls back from "main" to "room" to the caller's room argument.
            val mainId = str(d, "main") ?: str(d, "room") ?: room
            // assign becomes empty if any value is not a String; canReturn defaults to true, open
            // to false.
            return BreakoutState(
                main = mainId,
                by = str(d, "by") ?: "",
                open = bool(d, "open") ?: false,
                canReturn = bool(d, "can_return") ?: true,
                rooms = (d["rooms"] as? List<*>).orEmpty().mapNotNull { BreakoutRoom.from(it) },
                assign = (d["assign"] as? Map<*, *>)?.entries
                    ?.takeIf { it.all { e -> e.value is String } }
                    ?.associate { it.key as String to it.value as String } ?: emptyMap(),
                endsAt = StageNumber.optional(d["ends_at"]),
                returnAt = StageNumber.optional(d["return_at"]),
                message = msg?.let {
                    val text = str(it, "text")
                    // A missing or empty text drops the whole message.
                    if (text.isNullOrEmpty()) null
                    else Message(text, StageNumber.double(it["ts"]), str(it, "name") ?: "")
                },
            )
        }

        /** `<parent>-b<digits>` = child room. */
        fun isBreakoutRoom(room: String): Boolean {
            // For example, "team-b2" gives suffix "2" (true), while "team-b" gives an empty suffix
            // (false).
            val i = room.lastIndexOf("-b")
            if (i < 0) return false
            val digits = room.substring(i + 2)
            return digits.isNotEmpty() && digits.all { it.isDigit() }
        }
    }
}
