package com.selbelor.meet.core

import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.CertInfo
import com.selbelor.meet.crypto.SecIdentity
import java.security.cert.X509Certificate
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * One provisioned identity held locally. The cert + CA are public coordinates; the key is
 * looked up by the cert's DER.
 */
@Serializable
data class IdentityRecord(
    var name: String,
    var email: String,
    var deviceID: String,
    var deviceLabel: String,
    var relay: RelaySettings,
    var caPEM: String,
    @Serializable(with = Base64Bytes::class)
    var certDER: ByteArray,
    var legacy: Boolean,
    /** The renewable certificate chain as PEM. Optional, so records without it still decode. */
    var chainPEM: String? = null,
    /** The relay directory held beside the identity. */
    var directory: String? = null,
) {
    /** Parsed X.509 coordinate. Null when [certDER] doesn't parse. */
    val cert: CertInfo?
        get() = runCatching { CertInfo(certDER) }.getOrNull()

    /** This authority's certificate, parsed. */
    val caCertificate: X509Certificate?
        get() = CertChain.certificate(caPEM)

    /** This identity's key, resolved from the keychain by cert DER. */
    val secIdentity: SecIdentity?
        get() = Keychain.identity(certDER)

    /** Every certificate in the renewable chain, parsed. A missing chain is read as empty PEM. */
    val chainCertificates: List<X509Certificate>
        get() = CertChain.certificates(chainPEM.orEmpty())

    /** View of the held directory, checked against this authority's certificate. */
    val relayDirectory: RelayDirectory?
        get() = RelayDirectory.held(wire = directory, root = caCertificate)

    /** The current relay choice in connection-ready form. [nowS] defaults to the device clock. */
    fun relayNodes(nowS: Long = Instant.now().epochSecond): List<RelayNode> =
        RelaySelector.nodes(relay = relay, directory = relayDirectory, nowS = nowS)

    // certDER is compared by content, not by reference.
    override fun equals(other: Any?): Boolean =
        other is IdentityRecord &&
            name == other.name &&
            email == other.email &&
            deviceID == other.deviceID &&
            deviceLabel == other.deviceLabel &&
            relay == other.relay &&
            caPEM == other.caPEM &&
            certDER.contentEquals(other.certDER) &&
            legacy == other.legacy &&
            chainPEM == other.chainPEM &&
            directory == other.directory

    /**
     * Hashes only certDER, by content to match contentEquals, and relay. equals compares both, so
     * equal records always hash alike. Records differing only in name, email or other fields share
     * a hash, which is allowed. Both fields are var: reassigning relay, or changing certDER's
     * bytes, while the record is in a HashSet or is a HashMap key leaves it under the old hash.
     */
    override fun hashCode(): Int = certDER.contentHashCode() * 31 + relay.hashCode()
}
