/*
 * Refreshes the stage's org background on every emission; the integer value is ignored.
 */
package com.selbelor.meet.call

import kotlinx.coroutines.flow.FlowCollector

internal class CallStageOrgCollector(
    private val stage: CallStage,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        stage.refreshOrgBackground()
    }
}
