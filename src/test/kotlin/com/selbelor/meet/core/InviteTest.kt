/*
 * Checks how device invites are written to a file and a code, read back, and refused when bad.
 * setUp installs an in-memory secure store and roots DeviceInviteFile at the app's files
 * directory, so each test writes under that directory. The first test builds a three-level test
 * certificate chain around an exportable device key. It then checks that the file and its code,
 * even wrapped across lines, give the same fields. The second test passes older, newer, foreign,
 * damaged and oversized input through parse and read, and checks each refusal message.
 */
package com.selbelor.meet.core

import android.app.Application
import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.DeviceKey
import com.selbelor.meet.crypto.Proof
import com.selbelor.meet.crypto.TestCerts
import com.selbelor.meet.social.DeviceInviteFile
import java.io.File
import java.security.KeyPair
import java.time.Instant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InviteTest {
    private lateinit var dir: File

    @Before
    fun setUp() {
        SecureStore.install(InMemorySecureStore())
        dir = RuntimeEnvironment.getApplication().filesDir
        DeviceInviteFile.setRoot(dir)
    }

    /**
     * Asserts that parsing data throws MeetError.Message carrying exactly this text.
     */
    private fun refused(message: String, data: ByteArray) =
        assertEquals(message, assertThrows(MeetError.Message::class.java) { Invite.parse(data) }.message)

    @Test
    fun deviceInviteFileAndItsCodeReadBack() {
        val key = DeviceKey.makeExportable("invite-test")
        val root = TestCerts.issue("CN=Meet CA")
        val ca = TestCerts.issue("CN=Meet Issuing CA", by = root)
        // The seed certificate is issued by the issuing CA over the device key's own pair, so it
        // carries the device's public key.
        val seed = TestCerts.issue("CN=Ann", by = ca, ca = false, keys = KeyPair(key.publicKey, key.privateKey)).cert
        // Name and email are given with stray spaces and mixed case; the read-back below expects
        // them trimmed and lowercased.
        val (file, code) = DeviceInviteFile.write(
            " Ann ", "Ann@Example.COM", RelaySettings("relay.example", 8443, "10.0.0.7"), key,
            seed.encoded, ca.cert.encoded, listOf(root.cert.encoded),
            expires = Instant.parse("2030-01-02T03:04:05Z"), label = "Ann's phone!",
            now = Instant.parse("2029-12-31T00:00:00Z"))
        // The file name comes from the label under an invites folder: the apostrophe becomes a
        // space and the exclamation mark is dropped.
        assertEquals(File(dir, "Lucid Meet Invites/Lucid Meet invite Ann s phone.lucidinvite"), file)
        val doc = JSONSerialization.dictionary(file.readBytes())!!
        assertEquals("2030-01-02T03:04:05Z", doc["expires"])
        assertEquals("2029-12-31T00:00:00Z", doc["issued"])

        // The file, and the code even when a mail client wrapped it, give the same invite.
        assertTrue(InviteCode.looksLikeCode(" ${code.chunked(60).joinToString("\n")}\n"))
        for (invite in listOf(Invite.read(file).invite, Invite.parse(code.chunked(60).joinToString("\n").encodeToByteArray()))) {
            // Both forms report version 3 and origin device, and the seed key read back equals the
            // PKCS#8 export of the device key.
            assertEquals(3, invite.version)
            assertEquals("Ann", invite.name)
            assertEquals("ann@example.com", invite.email)
            assertEquals("device", invite.origin)
            assertEquals(RelaySettings("relay.example", 8443, "10.0.0.7"), invite.relay)
            assertArrayEquals(seed.encoded, invite.seedCert)
            assertArrayEquals(DeviceKey.exportPKCS8(key), invite.seedKey)
            // Only the root goes in chain; the issuing CA is carried separately as ca and must
            // verify the seed certificate.
            assertArrayEquals(root.cert.encoded, invite.chain.single())
            assertTrue(CertChain.verify(CertChain.certificate(invite.seedCert)!!, CertChain.certificate(invite.ca)!!))
        }
        // The check code is the SPKI's SHA-256, first 16 hex digits in fours.
        val check = InviteCode.checkCode(DeviceKey.spki(key))
        assertTrue(check.matches(Regex("[0-9A-F]{4}( [0-9A-F]{4}){3}")))
        assertTrue(Proof.sha256Hex(DeviceKey.spki(key)).uppercase().startsWith(check.replace(" ", "")))

        // Bad input: a truncated code.
        refused("This is not a Lucid Meet invite.", code.dropLast(9).encodeToByteArray())
    }

    @Test
    fun refusesOtherVersionsKindsAndOversizedFiles() {
        // A padded server and a port of 70000, outside the valid port range, to check how the
        // relay entry is normalised.
        val relay = mapOf("server" to " relay.example ", "port" to 70000)
        val v1 = JSONSerialization.data(mapOf("kind" to "lucid-meet-invite", "v" to 1, "p12" to "QUJD", "relay" to relay))
        val invite = Invite.parse(v1)
        assertTrue(invite.needsPassphrase)
        // A version-1 invite with p12 needs a passphrase. Its relay reads back with the server
        // trimmed, the port 70000 replaced by 443, and an empty address.
        assertEquals(RelaySettings("relay.example", 443, ""), invite.relay)
        val file = File(dir, "v4.lucidinvite")
        file.writeBytes(JSONSerialization.data(mapOf("kind" to "lucid-meet-invite", "v" to 4, "relay" to relay)))
        assertEquals("This invite was made by a newer version of Lucid Meet.",
            assertThrows(MeetError.Message::class.java) { Invite.read(file) }.message)
        // A fractional version of 2.5 counts as newer, just as version 4 did through read.
        refused("This invite was made by a newer version of Lucid Meet.", JSONSerialization.data(mapOf("kind" to "lucid-meet-invite", "v" to 2.5)))
        refused("This is not a Lucid Meet invite.", JSONSerialization.data(mapOf("kind" to "other", "v" to 1)))
        // The short p12 "QUI" is reported as a damaged certificate, while "QUJD" passes that check
        // and fails next for naming no relay.
        refused("The invite's certificate is missing or damaged.", JSONSerialization.data(mapOf("kind" to "lucid-meet-invite", "v" to 1, "p12" to "QUI")))
        refused("The invite does not name a relay.", JSONSerialization.data(mapOf("kind" to "lucid-meet-invite", "v" to 1, "p12" to "QUJD")))
        // A file one byte over Invite.maxBytes is refused with Invite.tooLarge, even though it
        // holds only spaces.
        file.writeBytes(ByteArray(Invite.maxBytes + 1) { ' '.code.toByte() })
        assertEquals(Invite.tooLarge, assertThrows(MeetError.Message::class.java) { Invite.read(file) }.message)
    }
}
