/*
 * Tests the device proof and the certificate request. Proof.fields signs the string
 * "lucid-meet-proof/1|op|subject hex|seconds" with the device key, and the test checks that
 * changing any part breaks the signature. CSR.device builds a self-signed PKCS#10 request with the
 * subject and SANs the test reads back. Proof.chainFields signs over the SHA-256 of that request's
 * DER.
 */
package com.selbelor.meet.crypto

import android.app.Application
import com.selbelor.meet.core.InMemorySecureStore
import com.selbelor.meet.core.SecureStore
import java.security.PublicKey
import java.security.Signature
import java.time.Instant
import java.util.Base64
import org.bouncycastle.asn1.ASN1IA5String
import org.bouncycastle.asn1.ASN1Set
import org.bouncycastle.asn1.pkcs.Attribute
import org.bouncycastle.asn1.pkcs.CertificationRequest
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProofTest {
    private lateinit var key: SecKey

    @Before
    fun setUp() {
        SecureStore.install(InMemorySecureStore())
        key = DeviceKey.make(DeviceKey.deviceTag)
    }

    /**
     * It verifies a DER-encoded ECDSA signature over the UTF-8 bytes of the input.
     */
    private fun verifies(pub: PublicKey, input: String, proof: ByteArray): Boolean =
        Signature.getInstance("SHA256withECDSA").run { initVerify(pub); update(input.encodeToByteArray()); verify(proof) }

    @Test
    fun proofSignsOpSubjectAndTime() {
        val hex = Proof.sha256Hex("room-1".encodeToByteArray())
        // The subject goes in upper-case, yet the proof verifies only over the lower-case hex, so
        // fields must normalise it.
        val f = Proof.fields(key, "join", hex.uppercase(), Instant.ofEpochSecond(42))
        // ts holds epoch seconds: Instant.ofEpochSecond(42) gives 42.
        assertEquals(42L, f["ts"])
        val proof = Base64.getDecoder().decode(f["proof"] as String)
        assertTrue(verifies(key.publicKey, "lucid-meet-proof/1|join|$hex|42", proof))
        // A tampered proof, another time or another op does not verify.
        assertFalse(verifies(key.publicKey, "lucid-meet-proof/1|join|$hex|43", proof))
        assertFalse(verifies(key.publicKey, "lucid-meet-proof/1|leave|$hex|42", proof))
        // Adding one to the last signature byte is enough to make verification fail.
        proof[proof.size - 1] = (proof.last() + 1).toByte()
        assertFalse(verifies(key.publicKey, "lucid-meet-proof/1|join|$hex|42", proof))
    }

    @Test
    fun csrIsSelfSignedAndChainProofCoversIt() {
        val pem = CSR.device(key, "Ann", "ann@example.com", "0123456789abcdef", "Phone")
        val der = PEM.decodeAll(pem, "CERTIFICATE REQUEST").single()
        val csr = CertificationRequest.getInstance(der)
        val info = csr.certificationRequestInfo
        assertArrayEquals(key.publicKey.encoded, info.subjectPublicKeyInfo.encoded)
        assertTrue(Signature.getInstance("SHA256withECDSA").run {
            initVerify(key.publicKey); update(info.encoded); verify(csr.signature.octets)
        })
        // The subject is ordered CN, then E for the email, then OU for the device label.
        assertEquals("CN=Ann,E=ann@example.com,OU=Phone", info.subject.toString())
        // The first attribute is the extension request; its SAN extension holds the email as an
        // rfc822Name and the device id, after deviceURIPrefix, as a URI.
        val attr = Attribute.getInstance(info.attributes.getObjectAt(0))
        assertEquals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, attr.attrType)
        val sans = GeneralNames.fromExtensions(Extensions.getInstance((attr.attrValues as ASN1Set).getObjectAt(0)), Extension.subjectAlternativeName)
        assertEquals(listOf("ann@example.com", CSR.deviceURIPrefix + "0123456789abcdef"),
            sans.names.map { ASN1IA5String.getInstance(it.name).string })
        assertEquals(listOf(GeneralName.rfc822Name, GeneralName.uniformResourceIdentifier), sans.names.map { it.tagNo })

        // No issuer is given, so this certificate is self-signed with the device's key pair, and
        // chainFields can sign with the matching key.
        val cert = TestCerts.issue("CN=Ann", ca = false, keys = java.security.KeyPair(key.publicKey, key.privateKey)).cert
        val f = Proof.chainFields(SecIdentity(key, cert), "renew", "other text\n$pem")
        assertEquals(1, f["chain"])
        val proof = Base64.getDecoder().decode(f["proof"] as String)
        assertTrue(verifies(key.publicKey, "lucid-meet-proof/1|renew|${Proof.sha256Hex(der)}|${f["ts"]}", proof))
        // Bad input: no certificate request in the PEM.
        assertThrows(MeetCryptoError.Message::class.java) {
            // A PEM holding only a certificate has no request to cover, so chainFields throws
            // MeetCryptoError.Message.
            Proof.chainFields(SecIdentity(key, cert), "renew", CertChain.pem(cert))
        }
    }
}
