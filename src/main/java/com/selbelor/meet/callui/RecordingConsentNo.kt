/*
 * Declines the recording consent request with the given id through the engine.
 */
package com.selbelor.meet.callui

import com.selbelor.meet.call.CallEngine

internal suspend fun recordingConsentNo(engine: CallEngine, id: String) {
    engine.answerRecordingConsent(id, false)
}
