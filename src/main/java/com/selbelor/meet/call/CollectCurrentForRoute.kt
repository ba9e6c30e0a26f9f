/*
 * Each emission of telecom.current refreshes the engine's route, but only while telecom owns
 * audio.
 */
package com.selbelor.meet.call

suspend fun collectCurrentForRoute(telecom: CallTelecomAudio, engine: CallEngine) {
    telecom.current.collect { if (telecom.ownsAudio) engine.refreshRoute() }
}
