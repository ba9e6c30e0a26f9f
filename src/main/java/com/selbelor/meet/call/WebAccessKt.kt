@file:JvmName("WebAccessKt")

package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.ChatBundle
import com.selbelor.meet.chate2ee.ChatE2EE
import java.security.MessageDigest
import java.util.Base64

internal fun unbase64(s: String?): ByteArray? = try {
    // Lengths not a multiple of 4 return null, so unpadded base64url input is rejected; decoder
    // errors also give null.
    if (s == null || s.length % 4 != 0) null else Base64.getDecoder().decode(s)
} catch (_: IllegalArgumentException) {
    null
}

/**
 * A fresh digest instance per call means no state is shared between callers.
 */
internal fun sha256(d: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(d)

/** A guest bundle: no certificate, with a guest serial and a guest principal. */
fun ChatBundle.isGuest(): Boolean =
    cert.isEmpty() && ChatE2EE.isGuestSerial(serial) && ChatE2EE.isGuestPrincipal(principal)
