/*
 * Sends /v1/bye for the session; any Exception, including cancellation, is caught and dropped
 * without being rethrown.
 */
package com.selbelor.meet.core

import kotlinx.coroutines.CoroutineScope

internal class StopPresenceAction(private val client: RelayClient, private val session: String) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Best-effort; short timeout.
        try {
            client.post("/v1/bye", body = mapOf("session" to session), timeout = 5)
        } catch (_: Exception) {
        }
    }
}
