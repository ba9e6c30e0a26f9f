package com.selbelor.meet.notify

import java.security.PrivateKey

/** A private key together with its encoded public key. */
class NotifyDCK(val priv: PrivateKey, val pub: ByteArray)
