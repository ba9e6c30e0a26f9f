package com.selbelor.meet.callui

import com.selbelor.meet.call.CallEngine

// Leaves the call from the call screen.
internal suspend fun leaveCall(engine: CallEngine) {
    // Must run inside a coroutine because this function suspends.
    engine.leave()
}
