/*
 * Forwards each emitted camera flag unchanged to the stage's SFU camera setting.
 */
package com.selbelor.meet.call

import kotlinx.coroutines.flow.FlowCollector

internal class CallStageCameraCollector(
    private val stage: CallStage,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        stage.sfu.setCamera(value)
    }
}
