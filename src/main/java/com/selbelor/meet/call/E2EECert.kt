/*
 * Verifies a peer call certificate: checkMember parses the PEM, validates a path to the given CA,
 * checks expiry, seed status, email and member-device role, then passes the path to revocation
 * with the given CRLs or every shared one. revocation inspects each non-root link against CRLs
 * matched by issuer subject and signature. An unknown result fails the check only when requireCRL
 * is set and ownNetwork is false.
 */
package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.ChatCertCheck
import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.CertInfo
import java.security.cert.X509Certificate
import java.time.Instant

/** 校验一把对等通话证书。`ownNetwork` 让自家网络在吊销状态未知时仍能建立通话（改为回调
 *  `revocationUnchecked`），而不是返回 RevocationUnknown。 */
fun E2EECrypto.checkMember(
    pem: String,
    principal: String,
    ca: X509Certificate,
    intermediates: List<X509Certificate>,
    ownNetwork: Boolean = false,
    revocationUnchecked: () -> Unit = {},
    now: Instant = Instant.now(),
    chainPEM: String = "",
    // 为 null 时使用 `E2EECRLStore.shared` 中的全部刊印。
    crls: List<E2EECRL>? = null
): E2EECertVerdict {
    // An empty principal is refused before any parsing.
    if (principal.isEmpty()) return E2EECertVerdict.Refused
    val cert = CertChain.certificate(pem) ?: return E2EECertVerdict.Refused
    // 证书链要走到根——附带的链证书拿来铺路，绝不是信任锚
    val path = ChatCertCheck.validatedPath(cert, ca, intermediates + CertChain.certificates(chainPEM), now)
        ?: return E2EECertVerdict.Refused
    val info = try { CertInfo(cert) } catch (_: Exception) { return E2EECertVerdict.Refused }
    // 已过期、入网种子证书或邮箱与 principal 不符都拒绝
    if (info.notAfter <= now || info.isSeed || info.email != principal.lowercase())
        return E2EECertVerdict.Refused
    val profile = E2EECertProfile.from(info.der) ?: return E2EECertVerdict.Refused
    if (!profile.isMemberDevice) return E2EECertVerdict.Refused     // 角色准入

    // `at` is left null, so every listed revocation counts regardless of its date.
    when (revocation(path, now, crls ?: E2EECRLStore.shared.all())) {
        E2EERevocation.revoked -> return E2EECertVerdict.Refused
        E2EERevocation.unknown ->
            if (E2EESettings.requireCRL) {
                // With ownNetwork set, control falls through to Ok after the callback; with
                // requireCRL off, unknown is accepted without any callback.
                if (ownNetwork) revocationUnchecked() else return E2EECertVerdict.RevocationUnknown
            }
        E2EERevocation.good -> {}
    }
    return E2EECertVerdict.Ok(CertInfoLite(
        info.commonName, info.email,
        safetyCode(cert), profile.serialHex))
}

/** 按 CRL 检查 `path` 上每张非根证书的吊销状态 */
fun E2EECrypto.revocation(
    path: List<X509Certificate>,
    now: Instant,
    crls: List<E2EECRL>,
    /// 只计入不晚于该时点的吊销；null 表示不限时点
    at: Instant? = null
): E2EERevocation {
    // A lone certificate has no issuer to check against, so it is reported unknown.
    if (path.size < 2) return E2EERevocation.unknown
    var unknown = false
    for (i in 0 until path.size - 1) {
        val profile = E2EECertProfile.from(path[i].encoded) ?: return E2EERevocation.unknown
        val issuer = path[i + 1]
        // 只取签发者主体相符且由签发者签名的刊印
        val issuerProfile = E2EECertProfile.from(issuer.encoded) ?: return E2EERevocation.unknown
        val relevant = crls.filter {
            it.issuerDER.contentEquals(issuerProfile.subjectDER)
                && E2EECRL.signedBy(it, issuer)
        }
        if (relevant.any { crl ->
            // 只列在序列号表里、没有吊销时点的条目视为最早时点吊销
            val revokedAt = crl.revokedAt[profile.serialHex]
                ?: if (profile.serialHex in crl.serials) Instant.MIN else return@any false
            at == null || revokedAt <= at
        }) return E2EERevocation.revoked
        // A stale CRL can still revoke above, and staleness only sets the flag, so a later revoked
        // link still returns revoked.
        if (relevant.none { it.isFresh(now) }) unknown = true // 无新鲜刊印（或无刊印）= 状态未知
    }
    return if (unknown) E2EERevocation.unknown else E2EERevocation.good
}
