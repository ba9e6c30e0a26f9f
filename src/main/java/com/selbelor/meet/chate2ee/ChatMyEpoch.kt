package com.selbelor.meet.chate2ee

import kotlinx.serialization.Serializable

/**
 * This device's current epoch.
 */
@Serializable
data class ChatMyEpoch(
    var epoch: Long,
    @Serializable(with = Base64Bytes::class)
    var key: ByteArray,
    var counter: Long,
    /** Epoch start. */
    var started: Double,
    @Serializable(with = Base64Bytes::class)
    var setHash: ByteArray,
    var devices: List<ChatE2EE.DeviceRef>,
    var headSeq: Long,
    var roleOrRemovalAt: Long,
    /** The epoch's predecessor. */
    var prevEpoch: Long,
    var prevCounter: Long,
    /** Optional; null unless set. */
    var docCounter: Long? = null,
) {
    /** Byte arrays are compared by content. */
    override fun equals(other: Any?): Boolean =
        other is ChatMyEpoch &&
            other.epoch == epoch &&
            other.key.contentEquals(key) &&
            other.counter == counter &&
            other.started == started &&
            other.setHash.contentEquals(setHash) &&
            other.devices == devices &&
            other.headSeq == headSeq &&
            other.roleOrRemovalAt == roleOrRemovalAt &&
            other.prevEpoch == prevEpoch &&
            other.prevCounter == prevCounter &&
            other.docCounter == docCounter

    /** Hashes only a subset of the fields compared in [equals]. */
    override fun hashCode(): Int =
        listOf(epoch, counter, started, devices, headSeq, prevEpoch, prevCounter).hashCode()
}
