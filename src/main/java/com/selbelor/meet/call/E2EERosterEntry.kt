package com.selbelor.meet.call

/**
 * A roster row: a principal, its peer and the hash of its key. The key hash is
 * compared by content.
 */
class E2EERosterEntry(val principal: String, val peer: String, val epkHash: ByteArray) {
    override fun equals(other: Any?): Boolean =
        other is E2EERosterEntry && other.principal == principal && other.peer == peer && other.epkHash contentEquals epkHash

    /**
     * Uses contentHashCode rather than the array's identity hash, so entries equal by content hash
     * alike.
     */
    override fun hashCode(): Int = (31 * principal.hashCode() + peer.hashCode()) * 31 + epkHash.contentHashCode()
}
