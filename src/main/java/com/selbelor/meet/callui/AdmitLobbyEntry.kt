/*
 * Suspending wrapper that passes only the entry's guest to the stage's admit call.
 */
package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage
import com.selbelor.meet.core.LobbyEntry

internal suspend fun admitLobbyEntry(stage: CallStage, entry: LobbyEntry) {
    stage.admit(entry.guest)
}
