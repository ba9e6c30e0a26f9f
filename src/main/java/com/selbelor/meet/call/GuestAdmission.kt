package com.selbelor.meet.call

import com.selbelor.meet.core.LobbyEntry

/**
 * Guest admission: the canonical signed bytes and the signed note a member writes
 * when admitting a guest.
 */
object GuestAdmission {
    /**
     * The canonical bytes an admitter signs: a version tag, the string fields, then
     * [expires] and [ts] as 64-bit values, joined by [E2EECrypto.lp].
     */
    fun bytes(
        room: String,
        stay: String,
        peer: String,
        guest: String,
        name: String,
        keySHA256: String,
        verifiedSHA256: String,
        expires: Long,
        ts: Long,
    ): ByteArray = E2EECrypto.lp(
        listOf(
            E2EECrypto.s("lucid-meet-guest-admit-v2"),
            E2EECrypto.s(room), E2EECrypto.s(stay), E2EECrypto.s(peer), E2EECrypto.s(guest), E2EECrypto.s(name),
            E2EECrypto.s(keySHA256), E2EECrypto.s(verifiedSHA256),
            E2EECrypto.u64(expires), E2EECrypto.u64(ts),
        ),
    )

    /**
     * Whether a cert with these URIs may admit guests: person certs only, so any
     * system URI, or a seed, rules it out.
     */
    fun personAdmitter(uris: List<String>): Boolean {
        // Exact matches only; a URI that merely starts with one of these does not count.
        val system = listOf(
            "urn:lucid-meet:app", "urn:lucid-meet:archive", "urn:lucid-meet:sso", "urn:lucid-meet:captioner",
            "urn:lucid-meet:device-kind:web", "urn:lucid-meet:connector", "urn:lucid-meet:console", "urn:lucid-meet:relay",
        )
        if (uris.any { it in system }) return false
        return !E2EECertProfile.hasSeed(uris)
    }

    /**
     * Write an admission for [guest], signed by [sign] over [bytes]. Carries the
     * admitter's own cert, and `expires` only when the guest's is set.
     */
    fun make(
        room: String,
        stay: String,
        myPeer: String,
        me: String,
        certPEM: String,
        guest: LobbyEntry,
        ts: Long,
        sign: (ByteArray) -> String,
    ): Map<String, Any> {
        // Signs the guest's expires even when the note omits it, so the checker must rebuild the
        // same value. Field order and the version tag are part of the signed bytes; changing
        // either breaks existing signatures.
        val body = bytes(
            room, stay, myPeer, guest.principal, guest.name, guest.keySHA256,
            guest.verifiedSHA256, guest.expires, ts,
        )
        val note = mutableMapOf<String, Any>("by" to me, "peer" to myPeer, "cert" to certPEM, "ts" to ts, "sig" to sign(body))
        // Zero means no expiry is carried; the checker then falls back to the row's expires.
        if (guest.expires > 0) note["expires"] = guest.expires
        return note
    }
}
