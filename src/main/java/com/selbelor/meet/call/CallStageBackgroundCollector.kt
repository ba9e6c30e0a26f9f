/*
 * Reapplies the stage background on every emission and ignores the emitted integer itself.
 */
package com.selbelor.meet.call

import kotlinx.coroutines.flow.FlowCollector

internal class CallStageBackgroundCollector(
    private val stage: CallStage,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        stage.applyBackground()
    }
}
