package com.selbelor.meet.call

/** Supplies the issuer CRL bundle as (status code, body). */
interface E2EECRLSource {
    /**
     * The store accepts only status 200 with a non-empty body.
     */
    suspend fun fetch(): Pair<Int, ByteArray>
}
