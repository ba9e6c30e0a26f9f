package com.selbelor.meet.callui

import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.core.MeetModel

/** Sets the late joiners option on the engine; a failure is only logged. */
internal suspend fun setLateJoiners(engine: CallEngine, on: Boolean, model: MeetModel) {
    // Errors are logged and swallowed. A null localizedMessage logs the exception itself.
    try { engine.setLateHistory(on) } catch (e: Exception) { model.log("call: late joiners option: ${e.localizedMessage ?: e}") }
}
