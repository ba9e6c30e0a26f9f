/*
 * A serializable record of one pending SSO sign-in, with every field mutable.
 */
package com.selbelor.meet.core

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * The finishedAt field uses the EpochSeconds serializer because kotlinx.serialization has no
 * built-in serializer for java.time.Instant.
 */
@Serializable
data class SSOPending(
    var req: String,
    var keyTag: String,
    var csrPEM: String,
    var name: String,
    var email: String,
    var label: String,
    var code: String,
    @Serializable(with = EpochSeconds::class)
    var finishedAt: Instant,
)
