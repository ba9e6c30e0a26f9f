package com.selbelor.meet.call

/** Trust standing of a call peer. */
sealed class PeerTrust {
    /** A peer with a verified certificate. */
    data class verified(val lite: CertInfoLite) : PeerTrust()
    /** A guest peer with its standing and whether it has been accepted. */
    data class guest(val standing: GuestStanding, val accepted: Boolean) : PeerTrust()
    /** An unverified peer, with the words to show for it. */
    data class notVerified(val words: String) : PeerTrust()

    /**
     * This is true only for the verified case. Accepted guests are not included.
     */
    val isVerified: Boolean get() = true.takeIf { this is verified } ?: false
    /** Whether the peer counts as trusted: verified, or an accepted guest. */
    val counts: Boolean get() = when (this) {
        is verified -> true
        is guest -> accepted
        is notVerified -> false
    }
    /** Whether the peer is shown in chat. A guest only when its standing is verified and it is accepted. */
    val inChat: Boolean get() = when (this) {
        is verified -> true
        is guest -> standing is GuestStanding.verified && accepted
        is notVerified -> false
    }
    /** True for a not-yet-accepted guest when the setting is "warn". */
    fun meshWithWarning(setting: String): Boolean = this is guest && !accepted && setting == "warn"

    /** Fingerprint record state for a guest, or null for any other peer. */
    val fpState: String? get() = when (this) {
        is verified -> null
        is guest -> when {
            // This check runs first, so a guest that is not accepted reports "guest" even when its
            // standing is verified.
            !accepted -> "guest"
            standing is GuestStanding.verified -> "guest_verified"
            else -> "guest_vouched"
        }
        is notVerified -> null
    }

    /**
     * These are the texts used for notVerified.words. The second one applies when revocation
     * status could not be established.
     */
    companion object {
        const val notVerifiedWords = "Not verified"
        const val revocationWords = "Not verified (revocation unknown)"
    }
}
