/*
 * Parses an X.509 certificate's DER once, when the object is built, and keeps the fields the app
 * needs. The init block runs parse, which walks the DERNode tree of the TBSCertificate and sets
 * every lateinit field, so they are all readable once construction returns. A bad outer structure
 * throws MeetError "Malformed certificate". The computed properties below only read those parsed
 * fields.
 */
package com.selbelor.meet.crypto

import com.selbelor.meet.core.MeetError
import java.security.cert.X509Certificate
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Reads fields from a certificate's DER: subject CN/email/OU, email and URI SANs, serial,
 * issuer DER, notAfter and the public key TLV. Distinguishes a device-URI SAN (enrolled device cert)
 * from a seed-URI SAN (enrollment seed cert).
 */
class CertInfo(val der: ByteArray) {
    lateinit var serialHex: String
        private set
    lateinit var issuerDER: ByteArray
        private set
    lateinit var notAfter: Instant
        private set
    lateinit var spki: ByteArray
        private set
    lateinit var commonName: String
        private set
    lateinit var email: String
        private set
    lateinit var uris: List<String>
        private set
    /** The enrollment seed — non-empty when this is a seed cert. */
    lateinit var seedToken: String
        private set
    /** The device ID from the device URI SAN, a serial-derived legacy ID, or empty for a seed cert. */
    lateinit var deviceID: String
        private set
    /** The device label (certificate subject OU). */
    lateinit var deviceLabel: String
        private set

    constructor(cert: X509Certificate) : this(cert.encoded)

    init {
        parse()
    }

    val isSeed get() = seedToken.isNotEmpty()
    /** True when the URI SANs include [viaSSOURI]. */
    val viaSSO get() = viaSSOURI in uris
    /** Certificates carrying neither a seed nor a device URI SAN. */
    val isLegacy get() = deviceID.startsWith("legacy-")
    /**
     * Integer division truncates toward zero, so 129600 seconds left gives 1 and 43200 seconds
     * past expiry gives 0.
     */
    val daysLeft: Int get() {
        val secs = notAfter.epochSecond - Instant.now().epochSecond
        return (secs / 86400).toInt()
    }

    private fun parse() {
        val malformed = MeetError.Message("Malformed certificate")
        val root = DERNode.root(der)
        val parts = root.children
        // A certificate is a SEQUENCE of three parts: the TBSCertificate, the signature algorithm
        // and the signature.
        if (root.tag != 0x30 || parts.size != 3 || parts[0].tag != 0x30) throw malformed
        var index = 0
        val tbs = parts[0].children
        // The explicit [0] version tag is optional and absent in v1 certificates, so every later
        // field is read relative to index.
        if (tbs.firstOrNull()?.tag == 0xA0) index += 1
        // The entry at index + 1, the signature algorithm, is not checked. The entry at index + 5
        // is the SubjectPublicKeyInfo.
        if (tbs.size < index + 6
            || tbs[index].tag != 0x02            // serialNumber
            || tbs[index + 2].tag != 0x30        // issuer Name
            || tbs[index + 3].tag != 0x30        // validity
            || tbs[index + 4].tag != 0x30        // subject
            || tbs[index + 5].tag != 0x30) throw malformed

        serialHex = integerHex(tbs[index].content)
        // The whole TLV is kept, tag and length included, so it can be compared byte for byte.
        issuerDER = tbs[index + 2].whole

        val validity = tbs[index + 3].children
        if (validity.size != 2) throw malformed
        // An unreadable time does not throw; notAfter falls back to Instant.MIN.
        notAfter = time(validity[1]) ?: Instant.MIN

        val subject = tbs[index + 4]
        spki = tbs[index + 5].whole

        var name = ""
        var mail = ""
        var ou = ""
        // A later CN or email attribute overwrites an earlier one, while the OU keeps the first
        // one found.
        for (rdn in subject.children) {
            for (pair in rdn.children) {
                val pieces = pair.children
                if (pieces.size != 2) continue
                when (pieces[0].oidString) {
                    "2.5.4.3" -> name = pieces[1].string
                    "1.2.840.113549.1.9.1" -> mail = pieces[1].string
                    "2.5.4.11" -> if (ou.isEmpty()) ou = pieces[1].string
                }
            }
        }

        val sans = mutableListOf<String>()
        val uriList = mutableListOf<String>()
        val extensionBlock = tbs.firstOrNull { it.tag == 0xA3 }
        // The [3] wrapper holds a SEQUENCE whose children are the individual extensions.
        val extensions = extensionBlock?.children?.firstOrNull()?.children
        extensions?.forEach { extension ->
            val pieces = extension.children
            // The last child is used as the extnValue, so an optional critical BOOLEAN in the
            // middle is skipped.
            val value = pieces.lastOrNull()
            if (pieces.firstOrNull()?.oidString != "2.5.29.17" || value == null) return@forEach
            // A SAN payload that does not parse drops only this extension and does not fail the
            // certificate.
            val parsed = try { DERNode.root(value.content) } catch (_: MeetError) { return@forEach }
            for (entry in parsed.children) {
                // 0x81 is an rfc822Name and 0x86 is a URI in GeneralNames.
                if (entry.tag == 0x81) sans.add(entry.string)
                if (entry.tag == 0x86) uriList.add(entry.string)
            }
        }

        commonName = name
        // The first email SAN takes precedence over the subject email, and both are lowercased in
        // the ROOT locale.
        email = (sans.firstOrNull() ?: mail).lowercase(Locale.ROOT)
        uris = uriList
        val seedUri = uriList.firstOrNull { it.startsWith(seedPrefix) }
        val deviceUri = uriList.firstOrNull { it.startsWith(devicePrefix) }
        seedToken = seedUri?.drop(seedPrefix.length) ?: ""
        // A seed URI wins over a device URI when both are present. With neither, the ID comes from
        // the serial, e.g. serial 0a1b gives legacy-a1b.
        when {
            seedUri != null -> { deviceID = ""; deviceLabel = "" }
            deviceUri != null -> { deviceID = deviceUri.drop(devicePrefix.length); deviceLabel = ou }
            else -> { deviceID = "legacy-" + serialHex.take(16); deviceLabel = "" }
        }
    }

    companion object {
        const val devicePrefix = "urn:lucid-meet:device:"
        const val seedPrefix = "urn:lucid-meet:enroll:"
        const val viaSSOURI = "urn:lucid-meet:via:sso"

        fun integerHex(integer: ByteArray): String {
            // Leading zero digits are trimmed, so bytes 00 0a 1b give "a1b", and an all-zero
            // serial gives "0".
            val hex = integer.joinToString("") { "%02x".format(it.toInt() and 0xFF) }.trimStart('0')
            return hex.ifEmpty { "0" }
        }

        private fun time(node: DERNode): Instant? = try {
            // A UTCTime is YYMMDDHHMMSSZ. Prefixing "20" reuses the four-digit pattern, then the
            // year is replaced, e.g. "991231235959Z" gives 1999 and "491231235959Z" gives 2049.
            if (node.tag == 0x17) {
                val raw = node.string
                if (raw.length != 13) null else {
                    // UTCTime two-digit years: 50..99 are 19xx, 00..49 are 20xx
                    val low = raw.substring(0, 2).toInt()
                    val parsed = LocalDateTime.parse("20$raw", generalizedTime)
                    val year = if (low >= 50) low + 1900 else low + 2000
                    parsed.withYear(year).toInstant(ZoneOffset.UTC)
                }
            } else {
                // A GeneralizedTime must match the pattern exactly, with no fractional seconds or
                // offset.
                LocalDateTime.parse(node.string, generalizedTime).toInstant(ZoneOffset.UTC)
            }
        } catch (_: DateTimeParseException) {
            null
        } catch (_: NumberFormatException) {
            null
        }

        private val generalizedTime: DateTimeFormatter =
            DateTimeFormatter.ofPattern("uuuuMMddHHmmss'Z'")
    }
}
