package com.selbelor.meet.chat

import androidx.compose.runtime.DisposableEffectResult

/**
 * Closes the [ClipRecorder] when the composer leaves the composition.
 */
internal class RecorderDispose(private val recorder: ClipRecorder) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change.
        recorder.close()
    }
}
