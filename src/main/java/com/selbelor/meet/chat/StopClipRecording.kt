/*
 * Thin suspend wrapper that stops the given recorder's current recording.
 */
package com.selbelor.meet.chat

internal suspend fun stopClipRecording(recorder: ClipRecorder) {
    recorder.stop()
}
