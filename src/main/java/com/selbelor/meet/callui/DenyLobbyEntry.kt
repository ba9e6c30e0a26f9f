/*
 * Suspending wrapper that sends the action name "lobby_deny" with the entry's guest through the
 * stage's act call.
 */
package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage
import com.selbelor.meet.core.LobbyEntry

internal suspend fun denyLobbyEntry(stage: CallStage, entry: LobbyEntry) {
    stage.act("lobby_deny", entry.guest)
}
