/*
 * Accepts the recording consent request with the given id through the engine.
 */
package com.selbelor.meet.callui

import com.selbelor.meet.call.CallEngine

internal suspend fun recordingConsentYes(engine: CallEngine, id: String) {
    engine.answerRecordingConsent(id, true)
}
