/*
 * Passes each emitted sharing flag straight to the stage's sharingChanged handler.
 */
package com.selbelor.meet.call

import kotlinx.coroutines.flow.FlowCollector

internal class CallStageSharingCollector(
    private val stage: CallStage,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        stage.sharingChanged(value)
    }
}
