/*
 * Forwards sharing changes to the stage after skipping the first value, so false, true, true,
 * false delivers true, then false.
 */
package com.selbelor.meet.call

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

suspend fun watchSharing(
    engine: CallEngine,
    stage: CallStage,
) {
    engine.sharing
        .drop(1)
        .distinctUntilChanged()
        .collect(CallStageSharingCollector(stage))
}
