package com.selbelor.meet.captions

/** Reads a sentence aloud; installed through [shared]. */
fun interface CallStage {
    fun say(sentence: String)

    /**
     * Volatile for cross-thread visibility; null means no reader is installed, so callers must
     * check.
     */
    companion object { @Volatile var shared: CallStage? = null }
}
