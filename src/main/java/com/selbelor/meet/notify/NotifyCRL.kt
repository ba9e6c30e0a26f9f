/*
 * Fetches the relay's revocation lists, keeps those that verify against the identity's CA and
 * chain certificates and are fresh, merges them per issuer with stored lists, and condenses the
 * result into a cache summary. fetch publishes that summary in latest and reports whether the
 * identity's own certificate is listed. withPeerIssuers can later widen a summary with stored
 * lists signed by peers' issuers. Every failure in fetch returns null before latest is assigned,
 * so latest keeps its previous value.
 */
package com.selbelor.meet.notify

import com.selbelor.meet.call.E2EECRL
import com.selbelor.meet.call.E2EECRLStore
import com.selbelor.meet.call.E2EECertProfile
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.core.IdentityRecord
import com.selbelor.meet.core.RelayClient
import java.security.cert.X509Certificate
import java.time.Instant

object NotifyCRL {
    data class Result(val crl: NotifyCache.CRL, val ownRevoked: Boolean)

    /**
     * Last summary built by fetch; volatile so readers on other threads see the newest assignment.
     */
    @Volatile var latest: NotifyCache.CRL? = null

    suspend fun fetch(
        client: RelayClient,
        rec: IdentityRecord,
        now: Instant = Instant.now(),
    ): Result? {
        // Without a CA certificate nothing can be verified, so no request is made.
        val ca = rec.caCertificate ?: return null
        val issuers = listOf(ca) + rec.chainCertificates
        val resp = try {
            client.raw("GET", "/v1/crl", timeout = 8L, acceptErrors = true)
        } catch (e: Exception) {
            return null
        }
        // Non-200 responses, empty bodies and bodies of 4,000,000 bytes or more are rejected
        // before parsing.
        if (resp.status != 200 || resp.data.isEmpty() || resp.data.size >= 4_000_000) return null

        val fresh = E2EECRL.split(resp.data).mapNotNull {
            E2EECRL.verified(it, issuers)
        }.filter { it.isFresh(now) }
        // If no fetched list survives verification and freshness, stored lists alone are not
        // summarized.
        if (fresh.isEmpty()) return null

        // Keep the newest list per issuer, stored or freshly fetched.
        val byIssuer = linkedMapOf<String, E2EECRL>()
        (E2EECRLStore.shared.crls(issuers) + fresh).forEach {
            val key = ChatE2EE.hex(it.issuerDER)
            val prev = byIssuer[key]
            // Stored lists are visited first, so on equal thisUpdate the stored list stays; e.g.
            // stored 100 vs fetched 100 keeps stored, fetched 101 replaces it.
            if (prev == null || it.thisUpdate > prev.thisUpdate) byIssuer[key] = it
        }
        val crls = byIssuer.values.toList()
        val summary = summary(crls, now)
        latest = summary
        return Result(summary, ownListed(crls, rec))
    }

    fun summary(lists: List<E2EECRL>, fetched: Instant?): NotifyCache.CRL {
        // minOf would throw on an empty list, so empty input returns the shared empty summary.
        if (lists.isEmpty()) return NotifyCache.CRL.empty
        // Serials are deduplicated and sorted, the earliest times across lists are kept, negative
        // epochs clamp to 0, and a null fetch time becomes 0.
        return NotifyCache.CRL(
            revoked = lists.flatMap { it.serials }.toSet().sorted(),
            thisUpdate = lists.minOf { it.thisUpdate.epochSecond }
                .coerceAtLeast(0),
            nextUpdate = lists.minOf { it.nextUpdate.epochSecond }
                .coerceAtLeast(0),
            fetched = (fetched?.epochSecond ?: 0L).coerceAtLeast(0),
        )
    }

    // Unions in the revocations of stored lists signed by the peers' issuers,
    // taking the earliest thisUpdate and nextUpdate of all of them.
    fun withPeerIssuers(crl: NotifyCache.CRL, peerIssuers: List<X509Certificate>): NotifyCache.CRL {
        if (peerIssuers.isEmpty() || crl.nextUpdate == 0L) return crl
        val peer = E2EECRLStore.shared.all().filter { list ->
            peerIssuers.any { E2EECRL.signedBy(list, it) }
        }
        if (peer.isEmpty()) return crl
        return NotifyCache.CRL(
            revoked = (crl.revoked + peer.flatMap { it.serials }).toSet().sorted(),
            thisUpdate = minOf(crl.thisUpdate, peer.minOf { it.thisUpdate.epochSecond.coerceAtLeast(0) }),
            nextUpdate = minOf(crl.nextUpdate, peer.minOf { it.nextUpdate.epochSecond.coerceAtLeast(0) }),
            fetched = crl.fetched,
        )
    }

    fun ownListed(lists: List<E2EECRL>, rec: IdentityRecord): Boolean {
        // An unparsable own certificate counts as not revoked; a match needs both the same issuer
        // DER and the serial.
        val profile = E2EECertProfile.from(rec.certDER) ?: return false
        return lists.any {
            it.issuerDER.contentEquals(profile.issuerDER) &&
                profile.serialHex in it.serials
        }
    }
}
