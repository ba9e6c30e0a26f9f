package com.selbelor.meet.chate2ee

import com.selbelor.meet.call.E2EECRLSource
import com.selbelor.meet.core.RelayClient

/** Fetches the account's own signed revocation list from the relay. */
internal class ChatE2EEServiceCheckOwnRevocation(
    private val client: RelayClient,
) : E2EECRLSource {
    override suspend fun fetch(): Pair<Int, ByteArray> {
        // Sent with noAuth; the status is returned beside the body for callers to check.
        val answer = client.raw(method = "GET", path = "/v1/crl", noAuth = true)
        return answer.status to answer.data
    }
}
