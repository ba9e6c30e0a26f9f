/*
 * Suspending wrapper that sends the action "deny" with the entry's peer through the stage's act
 * call.
 */
package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage
import com.selbelor.meet.core.StageEntry

internal suspend fun denyStageEntry(stage: CallStage, entry: StageEntry) {
    stage.act("deny", entry.peer)
}
