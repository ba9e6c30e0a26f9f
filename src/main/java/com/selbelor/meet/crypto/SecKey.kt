package com.selbelor.meet.crypto

import java.security.PrivateKey
import java.security.PublicKey

/**
 * A key pair plus the tag used to find it again.
 */
class SecKey(
    val tag: String,
    val privateKey: PrivateKey,
    val publicKey: PublicKey
)
