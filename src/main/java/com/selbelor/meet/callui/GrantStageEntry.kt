/*
 * Suspending wrapper that sends the action "grant" with the entry's peer through the stage's act
 * call.
 */
package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage
import com.selbelor.meet.core.StageEntry

internal suspend fun grantStageEntry(stage: CallStage, entry: StageEntry) {
    stage.act("grant", entry.peer)
}
