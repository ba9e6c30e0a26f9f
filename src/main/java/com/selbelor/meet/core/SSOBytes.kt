package com.selbelor.meet.core

import com.selbelor.meet.chate2ee.ChatE2EE

/** The length-prefixed byte strings the device signs for the SSO requests.
 *  Built from the shared `ChatE2EE` helpers; the signatures cover the exact bytes. */
object SSOBytes {
    /** begin, v2 form: (domain, csrSHA256, org, provider, ts). */
    fun beginV2(csrSHA256: String, org: String, provider: String, ts: Long): ByteArray =
        ChatE2EE.lp(listOf(
            ChatE2EE.s("lucid-meet-sso-begin-v2"), ChatE2EE.s(csrSHA256),
            ChatE2EE.s(org), ChatE2EE.s(provider), ChatE2EE.u64(ts)))

    /** begin: (domain, csrSHA256, ts). */
    fun begin(csrSHA256: String, ts: Long): ByteArray =
        ChatE2EE.lp(listOf(
            ChatE2EE.s("lucid-meet-sso-begin-v1"), ChatE2EE.s(csrSHA256), ChatE2EE.u64(ts)))

    /** finish: (domain, reqID, code, ts). */
    fun finish(req: String, c: String, ts: Long): ByteArray =
        ChatE2EE.lp(listOf(
            ChatE2EE.s("lucid-meet-sso-finish-v1"), ChatE2EE.s(req), ChatE2EE.s(c), ChatE2EE.u64(ts)))

    /** status: (domain, reqID, ts). */
    fun status(req: String, ts: Long): ByteArray =
        ChatE2EE.lp(listOf(
            ChatE2EE.s("lucid-meet-sso-status-v1"), ChatE2EE.s(req), ChatE2EE.u64(ts)))
}
