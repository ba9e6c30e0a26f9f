/*
 * Tests SSOTarget.from, which reads a managed-configuration map into a normalised target. It
 * checks that the URL, fingerprint, root certificate and relay come out in canonical form. It also
 * checks that each bad field throws MeetError.Message carrying that field's message constant.
 */
package com.selbelor.meet.core

import android.app.Application
import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.Proof
import com.selbelor.meet.crypto.TestCerts
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SSOTargetTest {
    private val root = TestCerts.issue("CN=Meet CA").cert
    private val fp = Proof.sha256Hex(root.encoded)
    /**
     * The map is untidy on purpose: padded strings, an upper-case host, an explicit default port,
     * a trailing slash, a colon-separated fingerprint and a relay port of 70000.
     */
    private val managed = mapOf(
        "sso_url" to " https://SSO.Example.com:443/app/ ",
        // Upper case with colons is accepted.
        "ca_sha256" to fp.uppercase().chunked(2).joinToString(":"),
        "sso_org" to "example",
        "sso_tls" to "meet-ca",
        "sso_ca_pem" to CertChain.pem(root),
        "server" to " relay.example ",
        "port" to 70000,
    )

    @Test
    fun readsAndChecksTheManagedTarget() {
        val t = SSOTarget.from(managed)
        // The base loses the trailing slash and the explicit :443, and its host is lower-cased;
        // origin is the same without the path.
        assertEquals("https://sso.example.com/app", t.base)
        assertEquals("https://sso.example.com", t.origin)
        assertEquals("sso.example.com", t.host)
        assertEquals(fp, t.caSHA256)
        assertArrayEquals(root.encoded, t.rootDER)
        // The relay port of 70000 comes back as 443, and the padded server name is trimmed.
        assertEquals(RelaySettings("relay.example", 443, ""), t.relay)
        assertTrue(t.sameOrigin("https://sso.example.com:443/app/cb?x=1"))
        assertFalse(t.sameOrigin("https://sso.example.com:8443/app"))
        assertFalse(t.sameOrigin("http://sso.example.com/app"))
        // An IPv6 literal with a non-default port keeps its brackets and port in host. With no
        // sso_tls, tls is "system"; with no PEM and no server, rootDER and relay are null.
        val v6 = SSOTarget.from(mapOf("sso_url" to "https://[::1]:8443/", "ca_sha256" to fp, "sso_org" to "org-1"))
        assertEquals("[::1]:8443", v6.host)
        assertEquals("system", v6.tls)
        assertNull(v6.rootDER)
        assertNull(v6.relay)
        assertTrue(v6.sameOrigin("https://[::1]:8443/x"))
    }

    @Test
    fun refusesABadValueInEachField() {
        // The helper overrides a single key of the good map, so each case differs from a valid
        // target in that one field only.
        fun refused(message: String, vararg change: Pair<String, Any?>) = assertEquals(message,
            assertThrows(MeetError.Message::class.java) { SSOTarget.from(managed + change) }.message)
        assertEquals(SSOTarget.notSet, assertThrows(MeetError.Message::class.java) { SSOTarget.from(null) }.message)
        refused(SSOTarget.notSet, "sso_url" to "  ")
        refused(SSOTarget.notHTTPS, "sso_url" to "http://sso.example.com/app")
        // A query string in the URL is refused with the same notHTTPS message as a plain http
        // scheme.
        refused(SSOTarget.notHTTPS, "sso_url" to "https://sso.example.com/app?next=x")
        refused(SSOTarget.noFingerprint, "ca_sha256" to fp.drop(1))
        refused(SSOTarget.noOrg, "sso_org" to "Example")
        refused(SSOTarget.noRoot, "sso_ca_pem" to "")
        // A freshly made self-signed certificate with the same subject name has another key, so
        // its fingerprint differs from ca_sha256.
        refused(SSOTarget.rootMismatch, "sso_ca_pem" to CertChain.pem(TestCerts.issue("CN=Meet CA").cert))
    }
}
