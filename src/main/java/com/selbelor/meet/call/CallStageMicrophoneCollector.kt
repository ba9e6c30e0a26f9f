package com.selbelor.meet.call

import kotlinx.coroutines.flow.FlowCollector

/** Re-publish CallEngine.muted to the SFU audio track. */
internal class CallStageMicrophoneCollector(
    private val stage: CallStage,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Inverted: muted true turns the SFU microphone off.
        stage.sfu.setMicrophone(!value)
    }
}
