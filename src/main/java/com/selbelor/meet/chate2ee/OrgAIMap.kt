package com.selbelor.meet.chate2ee

/**
 * Org-AI map: gateways, channel classes, excluded channels and
 * principals, identified by its hash.
 */
class OrgAIMap(
    val org: String,
    val seq: Long,
    val issued: Long,
    val gateways: List<Gateway>,
    val channelClasses: Map<String, String>,
    val excludedChannels: Set<String>,
    val whoPrincipals: Set<String>,
    /** Hash that identifies the map; used for equality. */
    val hash: ByteArray,
    val wire: ByteArray,
) {
    data class Gateway(
        val url: String,
        val principal: String,
        val device: String,
        val spki: String,
        val region: String,
    )

    val hashHex: String get() = ChatE2EE.hex(hash)

    /**
     * Equality and hashing use only the hash bytes, compared by content, so two maps with the same
     * hash are equal even if other fields differ.
     */
    override fun equals(other: Any?): Boolean = other is OrgAIMap && other.hash.contentEquals(hash)
    override fun hashCode(): Int = hash.contentHashCode()
}
