package com.selbelor.meet.chate2ee

import com.selbelor.meet.call.E2EECrypto
import com.selbelor.meet.core.MeetError
import java.security.interfaces.ECPublicKey

class ChatE2EEService {
    private var chatDefaults: ChatDefaults = ChatE2EEBackings.defaults
    private var st = ChatE2EEState()
    private lateinit var me: String
    private lateinit var myDevice: String
    private lateinit var mySerial: String

    // MARK: - Epoch
    private suspend fun epoch(
        cid: String,
        devices: List<ChatE2EE.DeviceRef>,
        head: ChatE2EE.Head,
        roleAt: Long,
        publicJoinOnly: Boolean,
        pols: List<ByteArray>? = null,
    ): ChatMyEpoch {
        val me = ChatE2EE.DeviceRef(this.me, myDevice)
        val others = devices.filter { it != me }
        // Ensures this device is in the set exactly once.
        val set = (devices + me).distinct()
        val hash = ChatE2EE.setHash(set)
        val floor = st.ownEpochFloor?.get(cid) ?: 0L
        var current = st.mine[cid]
        if (current != null) {
            // Changes below apply to a copy; the stored epoch only changes when the copy is put
            // back into st.mine.
            current = current.copy()
            val age = nowS() - current.started
            // True when no device was removed from the epoch's set; added devices still count as
            // unchanged.
            val unchanged = set.toSet().containsAll(current.devices.toSet())
            val canJoin = unchanged && publicJoinOnly
            // The epoch stays usable for a week, 5000 seals and 50000 doc seals, unless a role change or the floor forces a rotation.
            val fresh = age < 604800.0 &&
                current.counter < 5000L &&
                roleAt <= current.roleOrRemovalAt &&
                (current.docCounter ?: 0L) < 50000L &&
                !ChatEpochRule.mustRotate(current.epoch, floor)
            if (fresh) {
                if (current.setHash.contentEquals(hash)) {
                    return current
                }
                // Within a day, devices that only joined get the current key instead of a new epoch.
                if (canJoin && age < 86400.0) {
                    // Only newly added devices get the existing key; this device never wraps to
                    // itself.
                    val adds = set.filter { !current.devices.contains(it) && it != me }
                    sendWraps(cid, current.epoch, current.key, adds, hash, head, pols)
                    current.devices = set
                    current.setHash = hash
                    st.mine = st.mine + (cid to current)
                    save()
                    return current
                }
            }
        }
        val number = ChatEpochRule.next(current?.epoch ?: 0L, ChatEpochHigh.get(cid, myDevice, chatDefaults), floor)
        if (!ChatE2EE.validCounter(number)) {
            throw MeetError.Message("This conversation used up its keys.")
        }

        // The high mark is raised before any wrap is sent, so a failure while sending still leaves
        // this number used.
        ChatEpochHigh.raise(cid, myDevice, number, chatDefaults)
        val key = E2EECrypto.randomKey()
        sendWraps(cid, number, key, others, hash, head, pols)
        // The new epoch starts at counter 0 and records the previous epoch number and its counter.
        val fresh = ChatMyEpoch(number, key, 0L, nowS(), hash, set, head.seq, roleAt, current?.epoch ?: 0L, current?.counter ?: 0L)
        st.mine = st.mine + (cid to fresh)
        st.keys = st.keys + (keyID(cid, this.me, myDevice, number) to ChatKeyRecord(key, nowS(), true))
        save()
        return fresh
    }

    private suspend fun sendWraps(
        cid: String,
        epoch: Long,
        key: ByteArray,
        recipients: List<ChatE2EE.DeviceRef>,
        members: ByteArray,
        head: ChatE2EE.Head,
        pols: List<ByteArray>? = null,
    ) {
        val dmCid = cid.startsWith("dm:")
        // Policies are only carried for direct and AI conversations.
        val policies = if (dmCid || ChatE2EE.isAiCid(cid)) pols ?: emptyList() else null
        // With no recipients, the relay is never contacted.
        if (recipients.isEmpty()) {
            return
        }
        val (client, session) = relay()
        val wraps = recipients.mapNotNull { target ->
            val bundle = bundle(target.principal, target.device) ?: return@mapNotNull null
            // Each recipient gets its own fresh ephemeral key pair.
            val ephemeral = P384.generate()
            val eph = P384.x963(ephemeral.public as ECPublicKey)
            val info = ChatWrap.info(cid, me, myDevice, epoch, target.principal, target.device, eph, bundle.dck)
            val sealed = ChatWrap.seal(key, ephemeral.private, bundle.dck, info)
            val timestamp = nowMs
            // The signature covers the bundle key hash, sealed key, member hash, head, timestamp,
            // serial and policies; policies are null outside direct and AI conversations.
            val preimage = ChatWrap.sigBytes(
                cid,
                me,
                myDevice,
                epoch,
                target.principal,
                target.device,
                eph,
                ChatE2EE.sha256(bundle.dck),
                sealed,
                members,
                head,
                timestamp,
                mySerial,
                policies,
            )
            ChatWrap(
                cid,
                me,
                myDevice,
                epoch,
                target.principal,
                target.device,
                eph,
                ChatE2EE.sha256(bundle.dck),
                sealed,
                members,
                head,
                timestamp,
                mySerial,
                sign(preimage),
            ).also {
                it.pols = policies
            }.dict
        }
        // Wraps go to the relay in batches of 500.
        for (offset in wraps.indices step 500) {
            // Example: 1200 wraps post as batches of 500, 500 and 200; toList copies each slice
            // out of the backing list.
            val batch = wraps.subList(offset, minOf(offset + 500, wraps.size)).toList()
            client.post("/v1/chat/keys", mapOf("session" to session, "wraps" to batch))
        }
    }

}
