/*
 * Three outcomes: Ok carries the certificate summary, Refused rejects, RevocationUnknown flags
 * unchecked revocation.
 */
package com.selbelor.meet.call

/** `E2EECrypto.checkMember` 的成员证书校验结果 */
sealed class E2EECertVerdict {
    data class Ok(val lite: CertInfoLite) : E2EECertVerdict()
    data object Refused : E2EECertVerdict()
    data object RevocationUnknown : E2EECertVerdict()
}
