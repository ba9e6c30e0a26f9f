package com.selbelor.meet.core

import androidx.compose.ui.graphics.Color

/** What a face dot tells you: a state, whether the away comes from a mobile
 * device, the reported activity and any out-of-office window. */
data class PresenceShown(
    val state: State,
    val mobile: Boolean,
    /** The detail behind the dot, when the presence view reports one. */
    val activity: String? = null,
    val outOfOffice: ChatOutOfOffice? = null,
) {
    enum class State { offline, available, busy, dnd, away }

    /** The label behind the dot: the activity's words when known, else the
     * state's. */
    val words: String
        get() {
            // Known activity strings win over the state. A null or unrecognised activity falls
            // back to the state's words. For example, state busy with activity "in_meeting" reads
            // "In a meeting", and with an out-of-office window it reads "In a meeting, out of
            // office".
            val base = when (activity) {
                "offline" -> "Offline"
                "in_meeting" -> "In a meeting"
                "available" -> "Available"
                "dnd" -> "Do not disturb"
                "away" -> if (mobile) "Away, on mobile" else "Away"
                "busy" -> "Busy"
                "out_of_office" -> "Out of office"
                "presenting" -> "Presenting"
                "in_call" -> "In a call"
                else -> stateWords
            }
            // An out-of-office window rides beside the activity rather than
            // overwriting it.
            return if (outOfOffice != null && base != "Out of office") "$base, out of office" else base
        }

    /** The dot's word without any detail. */
    private val stateWords: String
        get() = when (state) {
            State.offline -> "Offline"
            State.available -> "Available"
            State.busy -> "Busy"
            State.dnd -> "Do not disturb"
            State.away -> if (mobile) "Away, on mobile" else "Away"
        }

    val outOfOfficeMark get() = outOfOffice != null

    /** What sits under a name: the status text, then the out-of-office message,
     * each only when not empty. */
    fun notes(statusText: String?): List<String> = listOfNotNull(
        statusText?.takeIf { it.isNotEmpty() },
        outOfOffice?.message?.takeIf { it.isNotEmpty() },
    )

    /** The name followed by the lowercased words, e.g. "Name, away, on mobile". */
    fun accessibilityLabel(name: String) = "$name, ${words.lowercase()}"

    /**
     * Colour follows the state only, never the activity. Busy and dnd share red.
     */
    val color: Color
        get() = when (state) {
            State.offline -> Color.Gray
            State.available -> Color.Green
            State.busy, State.dnd -> Color.Red
            State.away -> Color.Yellow
        }

    companion object {
        /** The colour of the out-of-office mark. */
        val outOfOfficeColor = Color(0xFFB4009E)

        val offline = PresenceShown(State.offline, mobile = false)

        /**
         * Reduces a reported [presence] phase, the [online] flag, an optional
         * [status] and an optional presence [view] to a dot. A view with a known
         * availability wins; otherwise an offline phase shows offline, and a live
         * status (unexpired at [nowMillis]) takes precedence over the phase.
         */
        fun of(
            presence: String?,
            online: Boolean,
            mobile: Boolean,
            status: ChatStatus?,
            nowMillis: Long = System.currentTimeMillis(),
            view: PresenceView? = null,
        ): PresenceShown {
            // An availability outside these five strings maps to null.
            val availability = when (view?.availability) {
                "offline" -> State.offline
                "available" -> State.available
                "dnd" -> State.dnd
                "away" -> State.away
                "busy" -> State.busy
                else -> null
            }
            // Such a view is ignored entirely, including its activity and out-of-office window,
            // and the dot falls back to the phase.
            if (view != null && availability != null) {
                // A status past its expiry counts as no status.
                val hasLiveStatus = status != null && !status.expired(nowMillis)
                return PresenceShown(
                    state = availability,
                    // Mobile is shown only for an away activity without a live status.
                    mobile = mobile && !hasLiveStatus && view.activity == "away",
                    activity = view.activity,
                    outOfOffice = view.outOfOffice,
                )
            }
            // An unknown or missing phase falls back to the online flag.
            val p = when (presence) {
                "offline", "available", "away" -> presence
                else -> if (online) "available" else "offline"
            }
            // An offline phase beats any live status.
            if (p == "offline") return PresenceShown(State.offline, mobile = false)
            // A live status whose state is outside these four falls through to the phase. For
            // example, presence "away" with such a status shows away.
            if (status != null && !status.expired(nowMillis)) {
                when (status.state) {
                    "available" -> return PresenceShown(State.available, mobile = false)
                    "dnd" -> return PresenceShown(State.dnd, mobile = false)
                    "away" -> return PresenceShown(State.away, mobile = false)
                    "busy" -> return PresenceShown(State.busy, mobile = false)
                }
            }
            // Mobile is kept only for an away phase. Available never shows mobile. For example,
            // presence null, online true and no status give available, not mobile.
            return if (p == "away") PresenceShown(State.away, mobile = mobile)
            else PresenceShown(State.available, mobile = false)
        }
    }
}
