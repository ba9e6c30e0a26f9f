package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage
import com.selbelor.meet.core.LobbyEntry

/** Admit the first entry in [lobby]. */
suspend fun admitFirstLobbyEntry(stage: CallStage, lobby: List<LobbyEntry>) {
    // Expects a non-empty lobby; an empty list throws IndexOutOfBoundsException.
    stage.admit(lobby[0].guest)
}
