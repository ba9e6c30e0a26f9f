package com.selbelor.meet.chate2ee

import java.security.cert.X509Certificate

/**
 * The root's signature on the signer policy. The policy travels as one object whose "sig" field
 * is the base64 ECDSA-SHA256 signature, made by the root, over the length-prefixed label
 * "lucid-meet-org-signer-policy-v1" and the canonical encoding of every other field.
 */
object SignerPolicySignature {
    const val label = "lucid-meet-org-signer-policy-v1"

    /** The bytes the signature covers: the label and the canonical policy without "sig". */
    fun signedBytes(signerPolicy: Map<String, Any?>): ByteArray =
        ChatE2EE.lp(listOf(ChatE2EE.s(label), OrgPolicyVerify.cjson(signerPolicy - "sig").encoded()))

    /** True only when "sig" is base64 and verifies against [root]'s key; anything malformed is false. */
    fun verify(signerPolicy: Map<String, Any?>, root: X509Certificate): Boolean {
        val sig = (signerPolicy["sig"] as? String)?.let { ChatE2EE.unb64(it) } ?: return false
        val bytes = try { signedBytes(signerPolicy) } catch (_: Exception) { return false }
        return OrgPolicyVerify.ecdsaSHA256(root, bytes, sig)
    }
}
