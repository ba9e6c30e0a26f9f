/*
 * Dotted identifiers for ECDSA with SHA-256, P-256 keys, name attributes, subject alternative
 * names and CSR extension requests, passed to DER.oid.
 */
package com.selbelor.meet.crypto

// Object identifiers used in certs and the CSR.
object OID {
    const val ecdsaWithSHA256 = "1.2.840.10045.4.3.2"
    const val ecPublicKey = "1.2.840.10045.2.1"
    const val prime256v1 = "1.2.840.10045.3.1.7"
    const val commonName = "2.5.4.3"
    const val organizationalUnit = "2.5.4.11"
    const val emailAddress = "1.2.840.113549.1.9.1"
    const val subjectAltName = "2.5.29.17"
    const val extensionRequest = "1.2.840.113549.1.9.14"
}
