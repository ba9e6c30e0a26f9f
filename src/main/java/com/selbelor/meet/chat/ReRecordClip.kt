/*
 * Thin suspend wrapper that hands re-recording to the given recorder.
 */
package com.selbelor.meet.chat

internal suspend fun reRecordClip(recorder: ClipRecorder) {
    recorder.reRecord()
}
