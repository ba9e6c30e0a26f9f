package com.selbelor.meet.core

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * One device enrolment: the operator's proposal ([email], [relay], [caPEM], [seedCertDER]),
 * this device's [deviceID], [deviceLabel] and [csrPEM], the lifecycle [state] with its [reason],
 * the time [since] (serialized as epoch seconds), and the optional [checkCode], [issuer],
 * [seedChainPEM], [signInApproval] and [directory].
 */
@Serializable
data class EnrollmentRecord(
    var name: String,
    var email: String,
    var relay: RelaySettings,
    var caPEM: String,
    @Serializable(with = Base64Bytes::class)
    var seedCertDER: ByteArray,
    var deviceID: String,
    var deviceLabel: String,
    var csrPEM: String,
    var state: String,
    var reason: String,
    @Serializable(with = EpochSeconds::class)
    var since: Instant,
    var checkCode: String? = null,
    var issuer: String? = null,
    var seedChainPEM: String? = null,
    var signInApproval: String? = null,
    var directory: String? = null,
) {
    // Equality is keyed on the CSR, the state, the reason and the seed certificate only;
    // the hash uses the CSR alone so that it stays consistent with equals.
    override fun equals(other: Any?): Boolean = other is EnrollmentRecord &&
        csrPEM == other.csrPEM && state == other.state && reason == other.reason &&
        seedCertDER.contentEquals(other.seedCertDER)

    /**
     * Because every field is a var, changing csrPEM while a record is a key in a hash set or map
     * leaves it under its old bucket, and lookups then miss it. Records that differ only in state,
     * reason or seed certificate share a hash.
     */
    override fun hashCode(): Int = csrPEM.hashCode()

    /**
     * The default data-class form would print the array's identity. contentToString lists the
     * actual bytes instead.
     */
    override fun toString(): String =
        "EnrollmentRecord(name=$name, email=$email, relay=$relay, caPEM=$caPEM, " +
            "seedCertDER=${seedCertDER.contentToString()}, deviceID=$deviceID, deviceLabel=$deviceLabel, " +
            "csrPEM=$csrPEM, state=$state, reason=$reason, since=$since, checkCode=$checkCode, " +
            "issuer=$issuer, seedChainPEM=$seedChainPEM, signInApproval=$signInApproval, directory=$directory)"
}
