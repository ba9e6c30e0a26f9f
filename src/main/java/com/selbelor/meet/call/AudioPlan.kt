package com.selbelor.meet.call

/**
 * Built by AudioRoutes.plan; pure data with no effect until something applies it.
 */
data class AudioPlan(
    val loudspeaker: Boolean,
    /** [builtInMic], the chosen port's uid for a device pick, or null for automatic. */
    val preferredInput: String?
) { companion object { const val builtInMic = "builtInMic" } }
