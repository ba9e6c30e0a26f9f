package com.selbelor.meet.crypto

import java.security.cert.X509Certificate

/**
 * A [SecKey] bundled with its [X509Certificate], so [Proof.chainFields] can
 * recover the key from a stored identity.
 */
class SecIdentity(val key: SecKey, val certificate: X509Certificate)
