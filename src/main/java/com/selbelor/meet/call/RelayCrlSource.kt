package com.selbelor.meet.call

import com.selbelor.meet.core.RelayClient

class RelayCrlSource(private val client: RelayClient) : E2EECRLSource {
    /**
     * Yields the status with the raw body, so callers must check failures themselves.
     */
    override suspend fun fetch(): Pair<Int, ByteArray> {
        // 8-second timeout; the answer is returned whatever its status
        val r = client.raw("GET", "/v1/crl", timeout = 8L, acceptErrors = true)
        return r.status to r.data
    }
}
