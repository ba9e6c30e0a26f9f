/*
 * Turns a received wire value into a checked OrgAIMap, throwing OrgPolicyError at the first failed
 * step. Its signature is checked over bytes built from the map alone, and the map is later tied to
 * a policy by hash. Call verify first, then checkNamed with the policy in force.
 */
package com.selbelor.meet.chate2ee

import com.selbelor.meet.call.E2EECRL
import com.selbelor.meet.crypto.CertChain
import java.security.cert.X509Certificate
import java.time.Instant

// The signed AI map: decode, size and key checks, trust its signer (signer
// policy signed by the root, at most one intermediate), verify the signature
// over the canonical map, check the map rules, then that its domain belongs
// to this organization.
object OrgAIMapVerify {
    /**
     * The label is length-prefixed ahead of the canonical map encoding, so a signature made over
     * the bare map bytes does not verify here.
     */
    fun signedBytes(map: CJSON): ByteArray = ChatE2EE.lp(listOf(ChatE2EE.s("lucid-meet-org-ai-v1"), map.encoded()))

    fun verify(
        wire: Any?,
        root: X509Certificate,
        signerPolicy: Map<String, Any?>,
        rootCRLs: List<E2EECRL>,
        previousSerial: String = "",
        now: Instant = Instant.now(),
        policy: OrgPolicy?,
    ): OrgAIMap {
        val env = OrgPolicyVerify.cjson(wire)
        OrgPolicyRules.keys(env, setOf("map", "sig", "chain"), setOf("map", "sig", "chain"), "the signed AI map")
        val raw = env.encoded()
        // 262_144 is 256 × 1024, counted on the re-encoded envelope rather than the incoming wire
        // form.
        if (raw.size > 262_144) throw OrgPolicyError("the signed AI map is larger than 256 KB")
        if (!SignerPolicySignature.verify(signerPolicy, root)) throw OrgPolicyError("the signer policy is not signed by the root")
        val signer = OrgSignerTerms(signerPolicy)
        val map = OrgPolicyRules.keys(env["map"], OrgAIMapRules.keys, OrgAIMapRules.required, "the AI map")
        // Issued is in seconds and now is converted to seconds, giving 300 seconds of slack: at
        // now = 1000.5 s, issued 1300 passes and issued 1301 fails.
        if (OrgPolicyRules.int(map["issued"], "issued", 1) > now.toEpochMilli() / 1000.0 + 300.0)
            throw OrgPolicyError("the AI map is dated in the future")
        val sig = env["sig"]?.text?.let { ChatE2EE.unb64(it) } ?: throw OrgPolicyError("sig must be base64")
        val intermediates = env["chain"]?.list

        // A missing or non-list chain gives null and is rejected here too.
        if (intermediates == null || intermediates.size > 1 || intermediates.any { it.text == null })
            throw OrgPolicyError("chain must be [] or [one intermediate PEM]")
        val bytes = signedBytes(map)
        // With an empty chain the root certificate itself must have signed the map.
        val signerCert = intermediates.firstOrNull()?.text?.let { pem ->
            val cert = CertChain.certificate(pem) ?: throw OrgPolicyError("the chain is not a certificate")
            // The intermediate is judged at the map's issued time, not at now.
            OrgPolicyVerify.checkIntermediate(cert, root, signer, previousSerial, Instant.ofEpochSecond(OrgPolicyRules.int(map["issued"], "issued", 1)), rootCRLs)
            cert
        } ?: root
        if (!OrgPolicyVerify.ecdsaSHA256(signerCert, bytes, sig)) throw OrgPolicyError("the AI map's signature does not verify")

        val checked = OrgAIMapRules.check(map, policy, ChatE2EE.sha256(bytes), raw)
        if (signer.orgDomains[checked.org] == null) throw OrgPolicyError("that domain is not assigned to this organization")
        return checked
    }

    // The map counts only when the policy's AI section names its hash.
    fun checkNamed(policy: OrgPolicy, map: OrgAIMap) {
        // The comparison is exact string equality, so case or format differences fail.
        if (policy.ai?.mapSHA256 != map.hashHex) throw OrgPolicyError(OrgAIMapRules.notNamed(policy.label))
    }
}
