package com.selbelor.meet.chate2ee

import com.selbelor.meet.call.E2EECRL
import com.selbelor.meet.call.E2EECertProfile
import com.selbelor.meet.core.JSONSerialization
import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.DERNode
import java.security.Signature
import java.security.cert.X509Certificate
import java.time.Instant

/**
 * Verifies a signed organization policy.
 *
 * It produces an [OrgPolicy] only when the envelope is closed and in
 * bounds, the signer policy is signed by the held root, an intermediate
 * (if present) chains to the held root, and the policy signature verifies.
 * The policy fields are then checked by [OrgPolicyRules].
 */
object OrgPolicyVerify {

    /** The bytes the signature covers: a length prefixed domain label and
     * the canonical policy encoding. */
    fun signedBytes(policy: CJSON): ByteArray =
        ChatE2EE.lp(listOf(ChatE2EE.s("lucid-meet-org-policy-v1"), policy.encoded()))

    /** A CJSON value out of already-parsed JSON-shaped data. */
    fun cjson(value: Any?): CJSON {
        if (value !is Map<*, *> && value !is List<*>)
            throw OrgPolicyError("the signed policy must be an object")
        val data = try { JSONSerialization.data(value) }
        catch (e: IllegalArgumentException) { throw OrgPolicyError("the signed policy must be an object") }
        return try { CJSON.parse(data) }
        catch (e: ChatE2EEError) { throw OrgPolicyError("the signed policy is not CE-1 JSON") }
    }

    /** Verify an ECDSA SHA-256 signature with the certificate's public key. */
    internal fun ecdsaSHA256(cert: X509Certificate, data: ByteArray, sig: ByteArray): Boolean = try {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(cert.publicKey)
            update(data)
            verify(sig)
        }
    } catch (e: Exception) { false }

    /**
     * Verify the signed-policy envelope [wire] (a parsed JSON object of
     * shape {policy:{...},sig:b64,chain:[]|[certPEM]}) against the held
     * root certificate and signer policy. [previousSerial] and [now]
     * default to an empty serial and the current time.
     * Any failure throws [OrgPolicyError].
     */
    fun verify(
        wire: Any?,
        root: X509Certificate,
        signerPolicy: Map<String, Any?>,
        rootCRLs: List<E2EECRL>,
        previousSerial: String = "",
        now: Instant = Instant.now(),
    ): OrgPolicy {
        // Envelope: closed and in bounds.
        val envelope = cjson(wire)
        OrgPolicyRules.keys(envelope, setOf("policy", "sig", "chain"),
            setOf("policy", "sig", "chain"), "the signed policy")
        // The limit applies to the canonical re-encoding rather than the received text, so extra
        // whitespace in the input neither counts toward nor escapes the 65536-byte bound.
        if (envelope.encoded().size > 65536)
            throw OrgPolicyError("the signed policy is larger than 64 KB")
        val chain = envelope["chain"]?.list
        // A missing or non-list chain, any element that is not a string, or more than one element
        // all fail here, so the code below only ever sees zero or one PEM string.
        if (chain == null || chain.any { it.text == null } || chain.size > 1)
            throw OrgPolicyError("chain must be [] or [one intermediate PEM]")

        // The signer policy anchors everything below.
        if (!SignerPolicySignature.verify(signerPolicy, root))
            throw OrgPolicyError("the signer policy is not signed by the root")
        val signer = OrgSignerTerms(signerPolicy)

        // The policy object: closed, strict-integer, in bounds.
        val policy = OrgPolicyRules.keys(envelope["policy"], OrgPolicyRules.topKeys,
            OrgPolicyRules.required, "the policy")
        val issued = OrgPolicyRules.int(policy["issued"], "issued", 1)
        // Here issued is in epoch seconds and now is in milliseconds. With now at 1000 s, an
        // issued value of up to 1300 is accepted and 1301 is rejected.
        if (issued > now.toEpochMilli() / 1000.0 + 300) // 5 minute future skew
            throw OrgPolicyError("the policy is dated in the future")

        // The base64 signature over the canonical bytes.
        val signature = envelope["sig"]?.text?.let { ChatE2EE.unb64(it) }
            ?: throw OrgPolicyError("sig must be base64")
        // The signature covers the canonical encoding of the parsed policy, not the bytes as
        // received, so any equivalent JSON layout verifies the same.
        val bytes = signedBytes(policy)
        val intermediate = chain.firstOrNull()
        val signingKey = if (intermediate != null) {
            val text = intermediate.text!!
            val cert = CertChain.certificate(text)
                ?: throw OrgPolicyError("the chain is not a certificate")
            // The intermediate is judged at the policy's issued time, not at now, so a policy
            // stays valid after its signing certificate expires.
            checkIntermediate(cert, root, signer, previousSerial,
                Instant.ofEpochSecond(issued), rootCRLs)
            cert
        } else root
        if (!ecdsaSHA256(signingKey, bytes, signature))
            throw OrgPolicyError("the policy's signature does not verify")

        return OrgPolicyRules.check(policy, signer,
            ChatE2EE.sha256(bytes), wire = envelope.encoded())
    }

    /**
     * Check the intermediate signing certificate against the held root:
     * a CA whose issuer is the root's subject and whose signature the root
     * made, whose serial is the signer's current signing serial (or the
     * previously accepted serial), valid when the policy was issued, and
     * not revoked by the root's own revocation list.
     */
    fun checkIntermediate(
        inter: X509Certificate,
        root: X509Certificate,
        terms: OrgSignerTerms,
        previousSerial: String,
        issued: Instant,
        rootCRLs: List<E2EECRL>,
    ) {
        val profile = E2EECertProfile.from(inter.encoded)
        val rootProfile = E2EECertProfile.from(root.encoded)
        if (profile == null || rootProfile == null)
            throw OrgPolicyError("the chain is not a certificate")
        // The certificate's own basicConstraints say it is a CA; its
        // issuer is the root. Both must hold before its signature counts.
        if (!profile.isCA)
            throw OrgPolicyError("an end-entity certificate never signs a policy")
        // Both the name match and the root's signature are required, because a matching issuer
        // name alone proves nothing about who signed.
        if (!profile.issuerDER.contentEquals(rootProfile.subjectDER) || !signedBy(inter, root))
            throw OrgPolicyError("the policy's signing certificate was not issued by the root")
        val current = terms.intermediateSerial
        // Only previousSerial is lowercased here. Empty entries are dropped so an unset serial can
        // never match a certificate.
        val previous = previousSerial.lowercase()
        val accepted = setOf(current, previous).filter { it.isNotEmpty() }
        if (profile.serialHex !in accepted)
            throw OrgPolicyError("the policy was not signed by the signer's current signing certificate")
        if (!ChatCertCheck.chains(inter, root, emptyList(), issued))
            throw OrgPolicyError("the policy's signing certificate was not valid when it was issued")
        // The root-issued revocation lists: a listed signing certificate
        // is never honoured.
        val matching = rootCRLs.filter { it.issuerDER.contentEquals(rootProfile.subjectDER) }
        // When no root-issued revocation list is held, verification fails rather than treating the
        // certificate as unrevoked.
        if (matching.isEmpty())
            throw OrgPolicyError("the root's revocation list is needed to check the signing certificate")
        for (crl in matching) {
            if (profile.serialHex in crl.serials)
                throw OrgPolicyError("the policy's signing certificate was revoked")
        }
    }

    /**
     * True when [cert] is signed by [root]'s key and the signature covers
     * the TBS exactly as encoded.
     */
    fun signedBy(cert: X509Certificate, root: X509Certificate): Boolean {
        val node = try { DERNode.root(cert.encoded) } catch (e: Exception) { return false }
        val c = node.children
        // 3 is the DER BIT STRING tag
        if (c.size != 3 || c[2].tag != 3 || c[2].content.size <= 1) return false
        val oid = c[1].children.firstOrNull()?.oidString ?: ""
        // Only ECDSA with SHA-256, SHA-384 or SHA-512 is accepted. Any other algorithm OID, or a
        // missing one, returns false.
        val name = when (oid) {
            "1.2.840.10045.4.3.2" -> "SHA256withECDSA"
            "1.2.840.10045.4.3.3" -> "SHA384withECDSA"
            "1.2.840.10045.4.3.4" -> "SHA512withECDSA"
            else -> return false
        }
        return try {
            val sig = Signature.getInstance(name)
            sig.initVerify(root.publicKey)
            // The signature covers the whole TBS element, tag and length included, exactly as it
            // is encoded.
            sig.update(c[0].whole)
            sig.verify(c[2].content.copyOfRange(1, c[2].content.size)) // drop unused-bits byte
        } catch (e: Exception) { false }
    }
}
