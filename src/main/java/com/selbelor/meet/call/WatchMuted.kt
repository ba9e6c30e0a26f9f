/*
 * Suspends while collecting muted; each value is inverted for the microphone, so true sends false.
 */
package com.selbelor.meet.call

suspend fun watchMuted(
    engine: CallEngine,
    stage: CallStage,
) {
    engine.muted.collect(CallStageMicrophoneCollector(stage))
}
