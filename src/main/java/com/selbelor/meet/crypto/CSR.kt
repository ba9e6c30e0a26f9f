package com.selbelor.meet.crypto

/**
 * Builds PKCS#10 certificate requests for device and seed keys. The subject and an extensionRequest
 * carrying the SAN entries are encoded directly in DER, and the request is signed with the key itself.
 */
object CSR {
    /**
     * Must stay equal to CertInfo.devicePrefix, which strips this prefix to recover the device ID.
     */
    const val deviceURIPrefix = "urn:lucid-meet:device:"

    /** The per-device CSR. [deviceID] is baked into the URI SAN; a non-empty [label] becomes the subject OU. */
    fun device(key: SecKey, name: String, email: String, deviceID: String, label: String): String {
        val subjectRDNs = arrayListOf(
            rdn("2.5.4.3", DER.utf8(name)),
            rdn("1.2.840.113549.1.9.1", DER.ia5(email))
        )
        // CertInfo keeps only the first OU as the device label, so at most one OU is added.
        if (label.isNotEmpty()) subjectRDNs.add(rdn("2.5.4.11", DER.utf8(label)))
        // GeneralName tags: 0x81 is [1] rfc822Name and 0x86 is [6] uniformResourceIdentifier, both
        // implicit and primitive.
        val sans = listOf(
            DER.tlv(0x81, email.encodeToByteArray()),
            DER.tlv(0x86, (deviceURIPrefix + deviceID).encodeToByteArray())
        )
        return build(key, DER.sequence(subjectRDNs), sans)
    }

    /** The enrollment-seed CSR; its only SAN is the email address. */
    fun seed(key: SecKey, name: String, email: String): String {
        val subjectRDNs = listOf(
            rdn("2.5.4.3", DER.utf8(name)),
            rdn("1.2.840.113549.1.9.1", DER.ia5(email))
        )
        return build(key, DER.sequence(subjectRDNs), listOf(DER.tlv(0x81, email.encodeToByteArray())))
    }

    private fun rdn(oid: String, value: ByteArray) =
        DER.set(listOf(DER.sequence(listOf(DER.oid(oid), value))))

    private fun build(key: SecKey, subjectDER: ByteArray, sans: List<ByteArray>): String {
        val sanExtension = DER.sequence(listOf(
            DER.oid("2.5.29.17"),
            DER.octetString(DER.sequence(sans))
        ))
        val extensions = DER.sequence(listOf(
            DER.oid("1.2.840.113549.1.9.14"),
            DER.set(listOf(DER.sequence(listOf(sanExtension))))
        ))
        // Version 0 is PKCS#10 v1. The attributes go in the constructed [0] field.
        val info = DER.sequence(listOf(DER.integer(0), subjectDER, DeviceKey.spki(key), DER.context(0, true, extensions)))
        val signature = DeviceKey.sign(key, info)
        val csr = DER.sequence(listOf(
            info,
            DER.sequence(listOf(DER.oid("1.2.840.10045.4.3.2"))),
            DER.bitString(signature)
        ))
        return PEM.encode(csr, "CERTIFICATE REQUEST")
    }
}
