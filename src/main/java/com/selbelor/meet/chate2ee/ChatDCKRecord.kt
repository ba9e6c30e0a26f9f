/*
 * Holds one retained key pair with its creation, expiry, serial, replacement time and publication
 * flag, with key bytes serialized as Base64. A private key is rebuilt from `priv` on each access,
 * and only when it is 48 bytes long.
 */
package com.selbelor.meet.chate2ee

import java.security.PrivateKey
import kotlinx.serialization.Serializable

/// One retained DCK. The key bytes are serialized with Base64Bytes.
@Serializable
data class ChatDCKRecord(
    @Serializable(with = Base64Bytes::class) var priv: ByteArray,
    @Serializable(with = Base64Bytes::class) var pub: ByteArray,
    var created: Long,
    var expires: Long,
    var serial: String,
    var replaced: Long? = null,
    var published: Boolean = false,
) {
    /// The private key, reconstructed lazily from bytes — never cached.
    val key: PrivateKey? get() = if (priv.size == 48) runCatching { P384.privateKey(priv) }.getOrNull() else null

    /**
     * Compares the byte arrays by content, since a data class would otherwise compare ByteArray
     * fields by reference.
     */
    override fun equals(other: Any?) = other is ChatDCKRecord && other.priv.contentEquals(priv) &&
        other.pub.contentEquals(pub) && other.created == created && other.expires == expires &&
        other.serial == serial && other.replaced == replaced && other.published == published
    /**
     * Leaves `priv` out of the hash, which still agrees with equals because equal records hash the
     * same remaining fields.
     */
    override fun hashCode() = listOf(created, expires, serial, replaced, published).hashCode() * 31 + pub.contentHashCode()
    /**
     * Prints only the length of the private key bytes, never their contents.
     */
    override fun toString() = "ChatDCKRecord(priv=(${priv.size} bytes), pub=${pub.contentToString()}, " +
        "created=$created, expires=$expires, serial=$serial, replaced=$replaced, published=$published)"
}
