/*
 * Asks the relay to leave the lobby for the given wait value, and swallows any exception so
 * callers never see a failure.
 */
package com.selbelor.meet.call

import com.selbelor.meet.core.RelayClient

suspend fun cancelLobby(
    client: RelayClient,
    wait: String,
) {
    try {
        client.post("/v1/lobby/leave", mapOf("wait" to wait), 5L)
    } catch (e: Exception) {
        // best effort
    }
}
