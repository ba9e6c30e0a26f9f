/*
 * Parses X.509 CRLs from DER and can check their signatures against issuer certificates. split
 * cuts a bundle of concatenated SEQUENCEs into separate items. verified, parsed and signedBy all
 * go through one private parse, which reads the TBS fields, the revoked entries and the signature,
 * and returns null on any structural or signature failure. time turns UTCTime and GeneralizedTime
 * nodes into UTC instants, and isFresh tests a parsed window against a given moment.
 */
package com.selbelor.meet.call

import com.selbelor.meet.crypto.DERNode
import java.security.Signature
import java.security.cert.X509Certificate
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** A parsed X.509 v2 CRL: its issuer, validity window, and revoked certificate serials. */
class E2EECRL(
    /** The raw CRL (one DER item). */
    val der: ByteArray,
    /** Issuer DN as raw DER, byte-compared against certificate Subjects. */
    val issuerDER: ByteArray,
    val thisUpdate: Instant,
    val nextUpdate: Instant,
    /** Revoked serial numbers (hex). */
    val serials: Set<String>,
    /** Revocation time per serial. */
    val revokedAt: Map<String, Instant>,
) {
    /** A CRL counts once its window is current, with ten minutes of slack on thisUpdate. */
    fun isFresh(now: Instant): Boolean =
        nextUpdate > now && thisUpdate <= now.plusSeconds(600)

    companion object {
        // One pattern serves both time types because time first gives a UTCTime a two-digit
        // century prefix, so both become 15 characters.
        private val utcTime = DateTimeFormatter.ofPattern("uuuuMMddHHmmss'Z'")

        /** Split a concatenated series of DER items. */
        fun split(data: ByteArray): List<ByteArray> {
            val out = mutableListOf<ByteArray>()
            // A one-element array serves as a shared cursor for DERNode.parse, and the loop ends
            // only if parse moves it forward.
            val pos = intArrayOf(0)
            while (pos[0] < data.size) {
                // A parse failure or a non-SEQUENCE item (next line) ends splitting, keeping the
                // items already read and dropping everything after.
                val node = runCatching { DERNode.parse(data, pos) }.getOrElse { return out }
                if (node.tag != 0x30) break
                out.add(node.whole)
            }
            return out
        }

        /** Parse and verify the signature against the issuer certificates. */
        fun verified(der: ByteArray, issuers: List<X509Certificate>): E2EECRL? =
            parse(der, issuers)

        /** Parse without signature verification. */
        fun parsed(der: ByteArray): E2EECRL? = parse(der, null)

        /** Whether this CRL was signed by the given issuer certificate. */
        fun signedBy(crl: E2EECRL, issuer: X509Certificate): Boolean =
            parse(crl.der, listOf(issuer)) != null

        private fun parse(der: ByteArray, issuers: List<X509Certificate>?): E2EECRL? {
            val root = runCatching { DERNode.root(der) }.getOrNull() ?: return null
            // The CRL must be exactly a SEQUENCE of tbsCertList, signature algorithm and BIT
            // STRING signature.
            if (root.tag != 0x30 || root.children.size != 3 || root.children[2].tag != 0x03) return null
            val tbs = root.children[0]
            val fields = tbs.children
            var idx = 0
            // If an INTEGER version is present, every later field shifts by one, so fields[idx] is
            // the inner algorithm, idx+1 the issuer and idx+2 thisUpdate.
            if (fields.firstOrNull()?.tag == 0x02) idx++ // optional v2 version
            if (fields.size <= idx + 2) return null
            val issuerDer = fields[idx + 1].whole
            val thisUpdate = time(fields[idx + 2]) ?: return null
            idx += 3
            var nextUpdate: Instant? = null
            if (idx < fields.size && (fields[idx].tag == 0x17 || fields[idx].tag == 0x18)) {
                nextUpdate = time(fields[idx]); idx++
            }
            // A CRL without nextUpdate is rejected, so isFresh always has an upper bound.
            if (nextUpdate == null) return null

            val serials = mutableSetOf<String>()
            val revokedAt = mutableMapOf<String, Instant>()
            // Entries without a leading INTEGER serial are skipped, and a repeated serial keeps
            // the time of its last entry.
            if (idx < fields.size && fields[idx].tag == 0x30) {
                for (entry in fields[idx].children) {
                    val serial = entry.children.firstOrNull()?.takeIf { it.tag == 0x02 } ?: continue
                    val hexSerial = E2EECertProfile.hex(serial.content)
                    serials.add(hexSerial)

                    // An invalidity-date extension (2.5.29.24) replaces the entry's
                    // revocation time; a missing or unreadable time counts as Instant.MIN.
                    var entryRevokedAt: Instant = entry.children.getOrNull(1)?.let { time(it) } ?: Instant.MIN
                    if (entry.children.size > 2 && entry.children[2].tag == 0x30) {
                        for (ext in entry.children[2].children) {
                            if (ext.children.firstOrNull()?.oidString == "2.5.29.24") {
                                val value = ext.children.lastOrNull()
                                if (value?.tag == 0x04) {
                                    // An unreadable wrapper skips only this extension, so the
                                    // entry's own revocation time stands.
                                    val reason = runCatching { DERNode.root(value.content) }.getOrNull() ?: continue
                                    entryRevokedAt = time(reason) ?: Instant.MIN
                                }
                            }
                        }
                    }
                    revokedAt[hexSerial] = entryRevokedAt
                }
            }

            // The outer algorithm identifier selects the JCA name, and an unknown OID rejects the
            // CRL even when no signature is checked.
            val tbsAlgOID = root.children[1].children.firstOrNull()?.oidString.orEmpty()
            val sig = root.children[2].content
            if (sig.size <= 1) return null
            val signature = sig.copyOfRange(1, sig.size) // skip the BIT STRING's unused-bits byte
            val algorithm = signatureAlgorithm(tbsAlgOID) ?: return null
            // With null issuers, only the structure and algorithm are checked, so the result is
            // unverified.
            if (issuers == null)
                return E2EECRL(der, issuerDer, thisUpdate, nextUpdate, serials, revokedAt)
            // Issuers are tried in order and only those whose Subject DER equals the CRL issuer
            // bytes are used. An exception counts as failure, the first success wins, and an empty
            // list yields null.
            for (ca in issuers) {
                val profile = E2EECertProfile.from(ca.encoded) ?: continue
                if (!profile.subjectDER.contentEquals(issuerDer)) continue
                val ok = runCatching {
                    val verifier = Signature.getInstance(algorithm)
                    verifier.initVerify(ca.publicKey)
                    // The signature covers the whole encoded tbsCertList, tag and length included.
                    verifier.update(tbs.whole)
                    verifier.verify(signature)
                }.getOrDefault(false)
                if (ok) return E2EECRL(der, issuerDer, thisUpdate, nextUpdate, serials, revokedAt)
            }
            return null
        }

        private fun signatureAlgorithm(oid: String): String? = when (oid) {
            "1.2.840.113549.1.1.11" -> "SHA256withRSA"
            "1.2.840.113549.1.1.12" -> "SHA384withRSA"
            "1.2.840.10045.4.3.2" -> "SHA256withECDSA"
            "1.2.840.10045.4.3.3" -> "SHA384withECDSA"
            "1.2.840.10045.4.3.4" -> "SHA512withECDSA"
            else -> null
        }

        fun time(node: DERNode): Instant? = runCatching {
            val s = node.string
            if (node.tag == 0x17) {
                if (s.length != 13) return null
                // Two-digit years 50–99 map to 19xx and 00–49 to 20xx; for example, 490101000000Z
                // becomes 20490101000000Z.
                val year = (if (s.substring(0, 2).toInt() >= 50) "19" else "20") + s
                LocalDateTime.parse(year, utcTime).toInstant(ZoneOffset.UTC)
            } else {
                // Any other tag is read as a four-digit year in exactly yyyyMMddHHmmssZ form, so
                // fractional seconds make parsing fail and time returns null.
                LocalDateTime.parse(s, utcTime).toInstant(ZoneOffset.UTC)
            }
        }.getOrNull()
    }
}
