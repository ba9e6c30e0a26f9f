package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.ChatConvKey
import java.security.cert.X509Certificate
import java.time.Instant

// This file shows one part of the ChatE2EEService class. This part handles accepting incoming
// wrapped messages, keeping and restoring keys, and checking that a conversation's members match.
// Members used here and declared in other parts of the class:
//   var shareNotices: List<ChatShareNotice> (private set)
//   var keysVersion: Int (private set)
//   var aiAlarm: String (private set)
//   fun syncGuests()
//   fun signedBy(b: ChatBundle, principal: String, sr: String, at: Instant, observed: Instant, sig: String, data: ByteArray): Boolean
//   fun save()
//   fun nowS(): Double
//   fun ms(x: Long): Instant
//   fun bundle(principal: String?, device: String, serial: String): ChatBundle?
//   fun deviceLabel(device: String): String
//   fun logState(key: ChatConvKey): ChatLogState?
//   fun devices(key: ChatConvKey, relayMembers: List<String>): List<ChatE2EE.DeviceRef>
//   fun roomDevices(): List<ChatE2EE.DeviceRef>
//   fun keyID(cid: String, p: String, d: String, e: Long): String
//   suspend fun seal(kind: ChatKind, payload: CJSON, key: ChatConvKey, channel: ChatChannel, ref: String = "", mid: String? = null, thread: String = "", replyTo: String = "", also: Boolean = false): Sealed
//   fun open(row: Map<String, Any?>, key: ChatConvKey, from: String, mid: String, live: Boolean, rowThread: String, rowReply: String, rowAlso: Boolean): Opened
//   val roomCid: String
//   fun raise(key: String, sentence: String)
//   fun clear(key: String, sentence: String)
//   val aiCid: String
//   fun aiMembersMatch(w: ChatWrap): Boolean
class ChatE2EEService {
    private var ca: X509Certificate? = null
    private var st: ChatE2EEState = ChatE2EEState()
    private var me: String? = null
    private var myDevice: String? = null
    private val bundles = HashMap<String, List<ChatBundle>>()
    private val refused = HashMap<String, List<String>>()
    private val labels = HashMap<String, String>()
    private val firstCreated = HashMap<ChatE2EE.DeviceRef, Long>()
    private val logs = HashMap<String, ChatLogState>()
    private val membersDeferred = HashMap<String, MutableList<Pair<ChatWrap, Instant>>>()

    private fun accept(w: ChatWrap, observed: Instant, judging: Boolean): Boolean {
        ca ?: return false
        if (w.toP != me || w.toD != myDevice) return false
        if (ChatMemberKind.of(w.fromP) == ChatMemberKind.archive) return false
        // only a person may send a share
        if (w.share && ChatMemberKind.of(w.fromP) != ChatMemberKind.person) return false
        if (OrgPolicyBook.shared.isAIApp(w.fromP)) return false
        // a share is signed by my own bundle
        val signer = if (w.share) me else w.fromP
        val sd = if (w.share) w.shareFrom else w.fromD
        if (ChatE2EE.isGuestPrincipal(w.fromP)) {
            if (w.share || w.cid != roomCid) return false
            syncGuests()
        }
        val b = bundle(signer, sd, w.serial) ?: return false
        // The signature is checked against the bundle's own principal at the wrap's ts and the
        // time it was observed.
        if (!signedBy(b, b.principal, w.serial, ms(w.ts), observed, w.sig, w.signed)) return false
        val dk = ChatDCKStore.load()
            .firstOrNull { ChatE2EE.sha256(it.pub).contentEquals(w.dckSHA256) } ?: return false
        if (!ChatBundle.validAt(w.ts, dk.created, dk.expires)) return false
        val dckPriv = dk.key ?: return false
        // The info binds cid, sender, epoch, recipient, ephemeral key and dk.pub, so a blob
        // wrapped for a different binding fails to open.
        val info = if (w.share) ChatWrap.shareInfo(w.cid, w.fromP, w.fromD, w.epoch, w.shareFrom, myDevice, w.eph, dk.pub)
            else ChatWrap.info(w.cid, w.fromP, w.fromD, w.epoch, me, myDevice, w.eph, dk.pub)
        // Any failure to open counts as a rejection.
        val keyBytes = runCatching { ChatWrap.open(w.blob, dckPriv, w.eph, info) }.getOrNull() ?: return false
        val id = keyID(w.cid, w.fromP, w.fromD, w.epoch)
        val holdKey = conversationKey(w.cid)
        // a channel cid whose log has not arrived yet defers the members check
        val convO = !w.share && w.cid.startsWith("ch:") && holdKey != null && logs[w.cid] == null
        // A record already exists for this cid, sender, device and epoch.
        st.keys[id]?.let { rec ->
            if (!rec.key.contentEquals(keyBytes)) {
                val myGot = st.recoveryKeys?.get(id) ?: emptyList()
                if (w.share) {
                    when (ChatRestore.take(keyBytes, rec.key, myGot, w.fromD, myDevice)) {
                        ChatRestore.Take.same -> return false
                        ChatRestore.Take.recovery -> {
                            val kept = ChatRecovery.adding(keyBytes, rec.key, myGot) ?: return false
                            keepRecovery(id, w, kept)
                            noteRestored(w)
                            save()
                            return true
                        }
                        else -> {
                            if (holdKey != null) raise(
                                holdKey,
                                "Someone sent two different keys for the same part of this conversation. Messages that use them are not shown.",
                            )
                            return false
                        }
                    }
                }
                if (convO) {
                    holdForLog(w, observed)
                    return false
                }
                // The members check goes in as a lambda, and a refused result raises the
                // duplicate-key alarm for the conversation.
                when (ChatRecovery.take(keyBytes, rec.key, myGot) { recoveryMembersOK(w, holdKey) }) {
                    ChatRestore.Take.recovery -> {
                        // The new key is appended to the recovery keys already kept for this id.
                        keepRecovery(id, w, myGot + listOf(keyBytes))
                        save()
                        return true
                    }
                    ChatRestore.Take.refused -> {
                        if (holdKey != null) raise(
                            holdKey,
                            "Someone sent two different keys for the same part of this conversation. Messages that use them are not shown.",
                        )
                        return false
                    }
                    else -> return false
                }
            }
            // a re-wrap to a key this device already holds
            if (rec.membersOK) return false
            if (w.share || w.cid == roomCid || ChatE2EE.isAiCid(w.cid)) return false
            val holdKeyA = holdKey ?: return false
            if (convO) {
                holdForLog(w, observed)
                return false
            }
            // a failed check only counts when judging or when the record waits on it
            val settle = judging || rec.membersWaiting == true
            if (membersMatch(w, holdKeyA)) {
                st.keys = st.keys + (id to rec.copy(membersOK = true, membersWaiting = null))
                // The alarm is cleared only when no key record for this cid is still unverified.
                val clean = st.keys.none { (other, orec) ->
                    !orec.membersOK && ChatE2EEState.splitKeyID(other)?.cid == w.cid
                }
                if (clean) clear(holdKeyA, "The members of this conversation could not be verified")
                save()
            } else if (settle) {
                // Clearing membersWaiting means later non-judging failures for this record no
                // longer raise.
                st.keys = st.keys + (id to rec.copy(membersWaiting = null))
                raise(holdKeyA, "The members of this conversation could not be verified")
            }
            return false
        }
        val ok: Boolean
        if (ChatE2EE.isAiCid(w.cid)) {
            if (w.cid != aiCid) return false
            if (w.share) {
                ok = true
            } else {
                ok = aiMembersMatch(w)
                if (!ok) aiAlarm = "The members of this conversation could not be verified"
            }
        } else if (!w.share && w.cid == roomCid) {
            // Room wraps must carry no head and hash exactly the current room devices.
            ok = w.head == ChatE2EE.Head.none && ChatE2EE.setHash(roomDevices()).contentEquals(w.members)
        } else if (convO) {
            holdForLog(w, observed)
            ok = false
        } else if (w.share || holdKey == null) {
            ok = true
        } else {
            ok = membersMatch(w, holdKey)
            if (!ok) raise(holdKey, "The members of this conversation could not be verified")
        }
        // a key taken before its log arrived waits for the members check
        st.keys = st.keys + (id to ChatKeyRecord(
            keyBytes,
            nowS(),
            ok,
            if (convO) true else null,
        ))
        if (w.share) {
            // The "in-" notice is added once per sending device and is never replaced; restores
            // use a separate "restored-" id.
            if (st.shareNotices.none { it.id == "in-${w.shareFrom}" }) {
                st.shareNotices = st.shareNotices + ChatShareNotice(
                    "in-${w.shareFrom}",
                    labels[myDevice] ?: "this phone",
                    nowS(),
                )
                shareNotices = st.shareNotices
            }
        }
        if (w.share) {
            noteRestored(w)
        }
        save()
        return true
    }

    private fun keepRecovery(id: String, w: ChatWrap, kept: List<ByteArray>) {
        val recovery = st.recoveryKeys ?: emptyMap()
        st.recoveryKeys = recovery + (id to kept)
        // drop this sender's unverified plaintexts in this conversation
        val items = st.items.toMutableMap()
        // Once a recovery key is kept, this sender's unverified items in the conversation are
        // removed.
        val lost = items.filter { (_, r) ->
            r.cid == w.cid && r.from == w.fromP && r.verdict == ChatE2EEMark.unverified
        }.keys
        for (tag in lost) items.remove(tag)
        st.items = items
    }

    // notes a restore from another device, at most once a minute per sender
    private fun noteRestored(w: ChatWrap) {
        val idShare = "restored-${w.shareFrom}"
        val now = nowS()
        val last = st.shareNotices.firstOrNull { it.id == idShare }
        // With a notice at 100.0, a restore at 159.9 is skipped and one at 160.0 replaces it.
        if (last != null && now - last.at < 60.0) return
        st.shareNotices = st.shareNotices.filterNot { it.id == idShare } +
            ChatShareNotice(
                idShare,
                deviceLabel(w.shareFrom),
                now,
                true,
            )
        shareNotices = st.shareNotices
    }

    private fun holdForLog(w: ChatWrap, observed: Instant) {
        val list = membersDeferred.getOrPut(w.cid) { mutableListOf() }
        // A wrap is deferred only once, keyed by its signature.
        if (list.any { (x, _) -> x.sig == w.sig }) return
        list.add(w to observed)
    }

    private fun judgeDeferredMembers(cid: String) {
        // The list is removed before replay, so a wrap that defers again while its log is still
        // missing goes into a new list rather than the one being iterated.
        val items = membersDeferred.remove(cid) ?: return
        var loggedTruth = false
        // Every deferred wrap is replayed even after one is accepted; judging lets a failed
        // members check settle and raise.
        for ((w, observed) in items) if (accept(w, observed, judging = true)) loggedTruth = true
        // bump the keys version once if any deferred wrap was accepted
        if (loggedTruth) keysVersion++
    }

    private fun recoveryMembersOK(w: ChatWrap, convKey: String?): Boolean {
        // These branches follow the members checks in accept for AI, room and other conversations.
        if (ChatE2EE.isAiCid(w.cid)) return w.cid == aiCid && aiMembersMatch(w)
        if (w.cid == roomCid)
            return w.head == ChatE2EE.Head.none && ChatE2EE.setHash(roomDevices()).contentEquals(w.members)
        convKey ?: return false
        return membersMatch(w, convKey)
    }

    // a failing members check queues the device set it was compared against
    private var ownCheckQueue = mutableListOf<OwnCheck>()

    private class OwnCheck(val key: String, val members: ByteArray, val base: List<ChatE2EE.DeviceRef>)

    // checks the wrap's member hash against this device's view of the conversation's members
    private fun membersMatch(w: ChatWrap, convKey: String): Boolean {
        val key = ChatConvKey.of(convKey) ?: return false
        val matches: Boolean
        val base: List<ChatE2EE.DeviceRef>
        if (key.scope == ChatConvKey.Scope.channel) {
            // a channel wrap names a head that must be in this device's chain
            val chain = st.heads[w.cid] ?: return false
            // Head seq is 1-based: seq 3 is compared with hashes[2], and seq 0 or a seq past the
            // chain's end is rejected.
            if (w.head.seq < 1 || w.head.seq > chain.hashes.size.toLong()) return false
            if (chain.hashes[(w.head.seq - 1).toInt()] != ChatE2EE.hex(w.head.hash)) return false
        } else if (w.head != ChatE2EE.Head.none) {
            return false
        }
        if (key.scope == ChatConvKey.Scope.dm) {
            // both sides' bundle devices, plus the archive devices of the pair's policies
            val refs = listOf(me, key.target).flatMap { m -> bundles[m].orEmpty().map { b -> b.ref } }
            val pols = w.pols.orEmpty().mapNotNull { OrgPolicyBook.shared.policy(it) }
            // Every listed policy must resolve, and the hash may match either the current device
            // set or the set as of the wrap's ts.
            matches = pols.size == w.pols.orEmpty().size && listOf(refs, asOf(refs, w)).any {
                ChatDMSet.membersOK(
                    w.members, it, me, key.target, pols,
                ) { got -> OrgPolicyBook.shared.pinned(got) }
            }
            base = refs + ChatDMSet.archiveDevices(ChatDMSet.policies(me, key.target, pols))
        } else {
            val memberSet = logState(key)?.members.orEmpty().toList()
            base = devices(key, memberSet)
            matches = ChatE2EE.setHash(base).contentEquals(w.members) ||
                ChatE2EE.setHash(asOf(base, w)).contentEquals(w.members)
        }
        // Only a mismatch queues an OwnCheck, along with the exact base it was compared against.
        if (!matches) ownCheckQueue.add(OwnCheck(convKey, w.members, base))
        return matches
    }

    private fun asOf(base: List<ChatE2EE.DeviceRef>, w: ChatWrap): List<ChatE2EE.DeviceRef> =
        ChatMembersAsOf.devices(base, firstCreated, w.ts)

    private fun conversationKey(cid: String): String? {
        if (cid.startsWith("ch:")) {
            val tag = cid.drop("ch:".length)
            // For example, "ch:general" gives the tag "general".
            return ChatConvKey.channel(tag).id
        } else if (cid.startsWith("dm:")) {
            // a dm cid is matched against every principal with a known bundle or device
            val names = (bundles.keys.toSet() + st.knownDevices.keys).toSet()
            for (other in names) {
                // A dmCid that throws counts as no match, and the first principal that matches
                // wins.
                if (runCatching { ChatE2EE.dmCid(me, other) }.getOrNull() == cid)
                    return ChatConvKey.dm(other).id
            }
        }
        return null
    }
}
