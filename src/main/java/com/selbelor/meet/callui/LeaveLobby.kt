/*
 * Suspending wrapper that hands off to the engine's leave call and uses no call stage.
 */
package com.selbelor.meet.callui

import com.selbelor.meet.call.CallEngine

internal suspend fun leaveLobby(engine: CallEngine) {
    engine.leave()
}
