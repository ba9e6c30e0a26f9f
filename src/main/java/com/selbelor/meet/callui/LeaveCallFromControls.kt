package com.selbelor.meet.callui

import com.selbelor.meet.call.CallEngine

// Leaves the call from the call controls.
internal suspend fun leaveCallFromControls(engine: CallEngine) {
    // Same call as the call-screen path; both end in engine.leave().
    engine.leave()
}
