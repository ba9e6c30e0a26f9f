/*
 * Builds a root, an intermediate issued by it and a leaf issued by the intermediate. It then
 * checks how CertChain verifies a leaf against the root, and how it returns only the linking
 * certificates as PEM. A last test checks that a look-alike issuer with the same name but another
 * key is refused or ignored.
 */
package com.selbelor.meet.crypto

import android.app.Application
import com.selbelor.meet.core.MeetError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CertChainTest {
    private val root = TestCerts.issue("CN=Meet CA")
    private val inter = TestCerts.issue("CN=Meet Issuing CA", by = root)
    private val leaf = TestCerts.issue("CN=Ann", by = inter, ca = false)

    @Test
    fun chainsALeafToTheCAThroughOfferedIntermediates() {
        // A leaf signed straight by the root needs no intermediates, so checkedChainPEM returns
        // null rather than an empty chain.
        val direct = TestCerts.issue("CN=Bob", by = root, ca = false)
        assertTrue(CertChain.verify(direct.cert, root.cert))
        assertNull(CertChain.checkedChainPEM(direct.cert, root.cert, null))
        // Without the intermediate the leaf cannot be linked to the root.
        assertFalse(CertChain.verify(leaf.cert, root.cert))
        assertTrue(CertChain.verify(leaf.cert, root.cert, listOf(inter.cert)))
        // Junk around the PEM block is dropped; the linking certificate comes back re-encoded.
        val pem = "junk\n" + CertChain.pem(inter.cert)
        // Only the intermediate comes back, with the leading junk text dropped.
        assertEquals(CertChain.pem(inter.cert), CertChain.checkedChainPEM(leaf.cert, root.cert, pem))
        assertEquals(inter.cert, CertChain.certificates(pem).single())
    }

    @Test
    fun refusesALeafNotFromTheCA() {
        // Same issuer name, other key: the names match but the signature does not.
        val rogue = TestCerts.issue("CN=Meet CA")
        // The forged leaf's issuer name matches the real intermediate's, so the chain can be found
        // only by name and fails only on its signature.
        val forged = TestCerts.issue("CN=Ann", by = rogue, ca = false)
        assertFalse(CertChain.verify(forged.cert, root.cert, listOf(inter.cert)))
        assertThrows(MeetError.Message::class.java) {
            // Offering the rogue certificate as the chain makes checkedChainPEM throw instead of
            // returning null.
            CertChain.checkedChainPEM(forged.cert, root.cert, CertChain.pem(rogue.cert))
        }
        // A root offered under the same name but with another key is not adopted.
        assertSame(root.cert, CertChain.adoptedRoot(root.cert, CertChain.pem(rogue.cert)))
        // Forty bytes cut from the start of a valid DER certificate do not parse, and certificate
        // returns null.
        assertNull(CertChain.certificate(root.cert.encoded.copyOf(40)))
    }
}
