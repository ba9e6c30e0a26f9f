package com.selbelor.meet.chate2ee

import com.selbelor.meet.call.BrowserTrust
import com.selbelor.meet.call.E2EECRL
import com.selbelor.meet.call.E2EECertProfile
import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.DERNode
import java.time.Instant

class ChatE2EEService {
    companion object {
        val shared by lazy { ChatE2EEService() }

        /** notBefore from a x509::Certificate (TBSCertificate ::= SEQUENCE
         *  { [0] version?, serialNumber, signature, issuer, validity, ... };
         *  Validity ::= SEQUENCE { notBefore, notAfter }). */
        fun notBefore(der: ByteArray): Instant? {
            // Malformed DER gives null rather than an exception.
            val kids = runCatching { DERNode.root(der) }.getOrNull()?.children
            val tbs = kids?.firstOrNull()
            var i = 0
            // Validity follows the optional [0] version, serial, signature and issuer, so it is at
            // index 4 when the version tag 0xA0 is present and at index 3 otherwise.
            return tbs?.children?.let { v ->
                if (v.firstOrNull()?.tag == 0xA0) i++     // optional version
                i += 3                                    // serial, sigalg, issuer
                // Too few TBS fields also give null; notBefore is Validity's first child.
                if (v.size > i) v[i].children.firstOrNull()?.let { E2EECRL.time(it) } else null
            }
        }

        /** True when the bundle's certificate profile carries browser URIs. */
        fun isWebDevice(b: ChatBundle): Boolean {
            // A chain or profile that cannot be parsed counts as not a web device.
            val cert = CertChain.certificate(b.cert) ?: return false
            val profile = E2EECertProfile.from(cert.encoded) ?: return false
            return BrowserTrust.isWebCert(profile.uris)
        }
    }

    data class LocalHit(
        val cid: String, val mid: String, val from: String, val ts: Double, val excerpt: String
    )

    private class OwnCheck(val key: String, val members: ByteArray, val base: List<ChatE2EE.DeviceRef>)
    class Opened(
        val mark: ChatE2EEMark, val env: ChatEnvelope?, val payload: CJSON?, val missingBefore: Int
    )
    class Sealed(val mid: String, val enc: Map<String, Any>)

}
