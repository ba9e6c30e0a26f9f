package com.selbelor.meet.call

/** Re-publish CallEngine.cameraOn to the SFU video track. */
suspend fun watchCamera(
    engine: CallEngine,
    stage: CallStage,
) {
    // Suspends until the flow completes or the calling coroutine is cancelled.
    engine.cameraOn.collect(CallStageCameraCollector(stage))
}
