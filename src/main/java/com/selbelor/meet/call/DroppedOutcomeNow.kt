package com.selbelor.meet.call

/** Reference to [CallEngine.now] used when recording a dropped call's outcome. */
class DroppedOutcomeNow(private val engine: CallEngine) : () -> Long {
    /**
     * Reads the engine clock on each call rather than capturing one value.
     */
    override fun invoke(): Long = engine.now()
}
