package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatStatus

import java.time.Instant
import java.time.ZoneId

/** Availability choices. `away` is "Appear away" and keeps the status text; "Be right back" is
 *  stored as `state:"away"` with the brb text. */
enum class ChatStatusChoice {
    /**
     * Entry names are the stored raw values, so renaming one changes what is written and matched.
     */
    available, busy, dnd, brb, away;

    val rawValue: String
        get() = name

    val id: String
        get() = rawValue

    val title: String
        get() = when (this) {
            available -> "Available"
            busy -> "Busy"
            dnd -> "Do not disturb"
            brb -> "Be right back"
            away -> "Appear away"
        }

    /** The `ChatStatus.state` this choice writes — `"Be right back"` is written as `away`. */
    val dotState: String
        get() = if (this == brb) "away" else rawValue

    /** Whether picking this choice asks for a duration (every choice but `available`). */
    val asksDuration: Boolean
        get() = this != available

    /** The status `(state, text)` to apply for this choice. `"Be right back"` → `("away", brb)`;
     *  the others keep the current text, unless it is the brb text. */
    fun pick(current: ChatStatus?): Pair<String, String> =
        if (this == brb) "away" to brbText else rawValue to (current?.text?.takeUnless { it == brbText } ?: "")

    companion object {
        /** The note stored with a brb status. */
        const val brbText: String = "Be right back"

        /** Map the relay status onto the choice to highlight in the menu. A brb-stamped `away` is
         *  "Be right back"; any other `away` is "Appear away"; `null` when the state isn't one of the
         *  five, leaving no check in the menu. */
        fun of(s: ChatStatus?): ChatStatusChoice? =
            if (s == null || s.state.isEmpty()) null
            else if (s.state == "away") {
                // Only the exact brb text marks "Be right back"; away with any other text,
                // including empty, is "Appear away".
                if (s.text == brbText) brb else away
            } else {
                // A raw "brb" state still matches brb here, though pick never writes it; unknown
                // states give null.
                entries.firstOrNull { it.rawValue == s.state }
            }

        /** Status label — "Busy until Friday" with a future timer, else just the choice title; empty
         *  with no status. */
        fun line(s: ChatStatus?, now: Instant, zone: ZoneId = ZoneId.systemDefault()): String {
            val choice = of(s) ?: return ""
            // until is in epoch milliseconds; an absent or past timer shows only the title.
            val until = s?.until?.let { Instant.ofEpochMilli(it.toLong()) }
            return if (until != null && until.isAfter(now)) {
                "${choice.title} until ${ChatTimes.untilWords(until, now, zone)}"
            } else {
                choice.title
            }
        }
    }
}
