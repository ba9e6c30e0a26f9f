/*
 * Suspending wrapper that hands off to the stage's admitAll call with no arguments.
 */
package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage

internal suspend fun admitAllGuests(stage: CallStage) {
    stage.admitAll()
}
