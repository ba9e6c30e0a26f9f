package com.selbelor.meet.core

/** Whether THIS device plays the caller's audio. */
object PhoneMedia {
    /**
     * With no stay, audio plays only when allowed and encrypted. A SIP stay plays for the identities it
     * lists; any other stay plays for verified members of a meeting stay.
     */
    fun plays(
        stay: PhoneStay?,
        sip: Boolean,
        identity: String,
        verifiedMember: Boolean,
        allowed: Boolean,
        encrypted: Boolean,
    ): Boolean {
        if (stay == null) return allowed && encrypted
        // For a SIP stay, allowed, encrypted and verifiedMember are ignored.
        if (sip) return stay.identities.contains(identity)
        // A stay that is not a meeting never plays here.
        return stay.meeting && verifiedMember
    }
}
