package com.selbelor.meet.core

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Carries a pending renewal CSR and the key that produced it.
 */
@Serializable
internal data class PendingRenewal(
    var csrPEM: String,
    /** Key tag that produced [csrPEM]. */
    var keyTag: String,
    var deviceID: String,
    /** Serialized as seconds since epoch. */
    @Serializable(with = EpochSeconds::class)
    var since: Instant,
)
