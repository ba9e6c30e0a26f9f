/*
 * Turns one loosely typed wire map into an immutable lobby entry, filling defaults for missing
 * fields instead of failing. from is the decoding path: it rejects input without a guest, hashes
 * the decoded key, stores the verified block as canonical bytes plus its hash, and flattens rules
 * into a line and a bypass flag. identityLine and verified are computed on each read from those
 * stored fields.
 */
package com.selbelor.meet.core

import com.selbelor.meet.call.GuestRules
import com.selbelor.meet.call.GuestVerified
import com.selbelor.meet.call.WebAccess
import com.selbelor.meet.chate2ee.ChatWire

// A lobby entry decoded from the wire. The verified block and its claim decode
// straight from the shared WebAccess/GuestEmail models.
data class LobbyEntry(
    val guest: String,
    val name: String,
    val ts: Double,
    val kind: String,
    val principal: String,
    val org: String,
    val keySHA256: String,
    val expires: Long,
    val verifiedJSON: ByteArray,
    val verifiedSHA256: String,
    val verifiedEmail: String,
    val verifiedIdP: String,
    val claim: GuestEmail?,
    val rulesLine: String,
    val lobbyBypass: Boolean,
) {
    /**
     * Entries are identified by guest alone, which from guarantees is non-empty.
     */
    val id: String get() = guest

    // Identity line for a guest entry; empty for other kinds.
    val identityLine: String
        get() = when {
            // Only guest entries show an identity; any other kind yields an empty line.
            kind != "guest" -> ""
            // A verified email wins over any claimed one; with neither, the text reads Not
            // verified.
            verifiedEmail.isNotEmpty() -> "Verified: $verifiedEmail, $verifiedIdP"
            else -> claim?.line ?: "Not verified"
        }

    // The verified proof, re-decoded from the stored canonical bytes.
    val verified: GuestVerified?
        get() = if (verifiedJSON.isEmpty()) null
        else GuestVerified.from(JSONSerialization.parseOrNull(verifiedJSON))

    companion object {
        fun from(any: Any?): LobbyEntry? {
            // Input that dictOf cannot read as a map yields null, as does a missing or empty guest
            // below.
            val map = dictOf(any) ?: return null
            val guest = str(map, "guest")
            if (guest.isNullOrEmpty()) return null
            val verifiedDict = dict(map, "verified")
            val rules = GuestRules(map["rules"])
            // Missing fields fall back to defaults: name Guest, kind guest, expires 0, empty
            // strings, and empty verified bytes, which make verified null.
            return LobbyEntry(
                guest = guest,
                name = str(map, "name") ?: "Guest",
                ts = StageNumber.double(map["ts"]),
                kind = str(map, "kind") ?: "guest",
                principal = (str(map, "principal") ?: "").lowercase(),
                org = dict(map, "org")?.let { str(it, "label") } ?: "",
                keySHA256 = str(map, "key")?.let { Invite.decodeBase64(it) }?.let { WebAccess.keySHA256(it) } ?: "",
                expires = ChatWire.uint(map["expires"]) ?: 0,
                verifiedJSON = verifiedDict?.let { WebAccess.canonical(it) } ?: ByteArray(0),
                verifiedSHA256 = WebAccess.verifiedSHA256(verifiedDict),
                verifiedEmail = verifiedDict?.let { str(it, "email") } ?: "",
                verifiedIdP = verifiedDict?.let { str(it, "idp_label") } ?: "",
                claim = GuestEmail.from(map),
                rulesLine = rules.line,
                lobbyBypass = rules.lobbyBypass,
            )
        }
    }

    /**
     * The byte array is compared by contents, since array equality in Kotlin is by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is LobbyEntry) return false
        return guest == other.guest && name == other.name && ts == other.ts &&
            kind == other.kind && principal == other.principal && org == other.org &&
            keySHA256 == other.keySHA256 && expires == other.expires &&
            verifiedJSON.contentEquals(other.verifiedJSON) && claim == other.claim &&
            rulesLine == other.rulesLine && lobbyBypass == other.lobbyBypass
    }

    override fun hashCode(): Int = guest.hashCode() * 31 + verifiedSHA256.hashCode()
}
