package com.selbelor.meet.chate2ee

import kotlinx.serialization.Serializable

// MARK: - Keychain persistence
/** Serialized form of one chat key. Bytes are Base64 in JSON (see Base64Bytes). */
@Serializable
data class ChatKeyRecord(
    @Serializable(with = Base64Bytes::class) public var key: ByteArray,
    public var kept: Double,
    public var membersOK: Boolean,
    public var membersWaiting: Boolean? = null,
) {
    // The key is compared by content, not by array identity.
    override fun equals(other: Any?): Boolean =
        other is ChatKeyRecord && other.key.contentEquals(key) && other.kept == kept &&
            other.membersOK == membersOK && other.membersWaiting == membersWaiting

    /**
     * Hashes the key by content so records that are equal under equals also hash equally.
     */
    override fun hashCode(): Int =
        key.contentHashCode() * 31 + kept.hashCode() * 7 + membersOK.hashCode() * 3 +
            (membersWaiting?.hashCode() ?: 0)

    /**
     * Prints the key's length rather than its bytes, so the secret stays out of logs.
     */
    override fun toString(): String =
        "ChatKeyRecord(key=(${key.size} bytes), kept=$kept, membersOK=$membersOK, membersWaiting=$membersWaiting)"
}
