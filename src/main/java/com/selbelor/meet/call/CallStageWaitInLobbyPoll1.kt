package com.selbelor.meet.call

import com.selbelor.meet.core.RelayClient

/** Long-polls the lobby wait endpoint. */
internal suspend fun pollLobby(client: RelayClient, wait: String): Map<String, Any> =
    client.get(
        "/v1/lobby/wait",
        mapOf("wait" to wait),
        35L,
    )
