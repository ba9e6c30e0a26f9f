/*
 * Declares the call engine's controls: muting, system audio activation and deactivation, joined
 * and room state, and leaving.
 */
package com.selbelor.meet.call

import kotlinx.coroutines.flow.StateFlow

/** Control surface of the call engine. */
interface CallEngineControl {
    fun setMuted(on: Boolean)
    fun systemAudioActivated()
    fun systemAudioDeactivated()
    val joined: StateFlow<Boolean>
    val room: StateFlow<String>
    suspend fun leave()
}
