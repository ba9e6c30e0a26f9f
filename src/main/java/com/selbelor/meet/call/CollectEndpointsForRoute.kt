/*
 * Each emission of telecom.endpoints refreshes the engine's route, but only while telecom owns
 * audio.
 */
package com.selbelor.meet.call

suspend fun collectEndpointsForRoute(telecom: CallTelecomAudio, engine: CallEngine) {
    telecom.endpoints.collect { if (telecom.ownsAudio) engine.refreshRoute() }
}
