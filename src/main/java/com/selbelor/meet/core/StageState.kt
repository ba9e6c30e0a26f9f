package com.selbelor.meet.core

/** The room "stage": one host conducts everything; participants request; the host grants.
 *  Absent keys degrade to null/empty. */
data class StageState(
    var host: String? = null,
    var presenter: StageEntry? = null,
    var grant: StageGrant? = null,
    var requests: List<StageEntry> = emptyList(),
    var hands: List<StageEntry> = emptyList(),
    var breakout: BreakoutState? = null,
    var control: ControlState? = null,
    // Waiting room entries; `lobbyListed` records whether the list was present at all.
    var lobby: List<LobbyEntry> = emptyList(),
    var lobbyListed: Boolean = false,
    var lobbyCount: Int = 0,
    var lobbyMode: String = "off",
    // The spotlighted peer; null = nothing spotlighted.
    var spotlight: String? = null,
    // Co-host principals; absent = no co-hosts.
    var cohosts: List<String> = emptyList(),
    // Count of conflicting guests.
    var guestConflicts: Int = 0,
    // AI-captioning map: principal → mode; absent = not captioned.
    var captioning: Map<String, String> = emptyMap(),
) {
    /**
     * An empty principal is never a co-host, even if the list handed to the constructor holds an
     * empty string.
     */
    fun isCohost(principal: String): Boolean = principal.isNotEmpty() && cohosts.contains(principal)

    fun handUp(peer: String): Boolean = hands.any { it.peer == peer }
    // 1-based position in the raised-hand queue, null when this peer has no hand up.
    fun handOrder(peer: String): Int? = hands.indexOfFirst { it.peer == peer }.takeIf { it >= 0 }?.plus(1)
    fun requested(peer: String): Boolean = requests.any { it.peer == peer }

    companion object {
        /**
         * Input that is not a dictionary yields an all-default state. `room` is passed only to the
         * breakout parse.
         */
        fun from(any: Any?, room: String = ""): StageState {
            val d = any.dictOf() ?: return StageState()
            // Items that LobbyEntry.from rejects are dropped. So with three raw items, one
            // rejected and no lobby_count, lobbyCount is 2.
            val waiting = (d["lobby"] as? List<*>).orEmpty().mapNotNull { LobbyEntry.from(it) }
            // Co-hosts keep the first 10 non-empty strings. Non-string captioning values become
            // "".
            return StageState(
                host = d.str("host")?.takeIf { it.isNotEmpty() },
                presenter = StageEntry.from(d["presenter"]),
                grant = StageGrant.from(d["grant"]),
                requests = (d["requests"] as? List<*>).orEmpty().mapNotNull { StageEntry.from(it) },
                hands = (d["hands"] as? List<*>).orEmpty().mapNotNull { StageEntry.from(it) },
                breakout = BreakoutState.from(d["breakout"], room),
                control = ControlState.from(d["control"]),
                lobby = waiting,
                // True only when the snapshot carries the lobby list; the count falls back to the entries.
                lobbyListed = (d["lobby"] is List<*>),
                lobbyCount = (d["lobby_count"] as? Number)?.toInt() ?: waiting.size,
                lobbyMode = d.str("lobby_mode") ?: "off",
                spotlight = d.str("spotlight")?.takeIf { it.isNotEmpty() },
                cohosts = (d["cohosts"] as? List<*>).orEmpty().filterIsInstance<String>().filter { it.isNotEmpty() }.take(10),
                guestConflicts = (d["guest_conflicts"] as? Number)?.toInt() ?: 0,
                captioning = (d.dict("captioning") ?: emptyMap())
                    .mapValues { (_, v) -> v as? String ?: "" },
            )
        }
    }
}
