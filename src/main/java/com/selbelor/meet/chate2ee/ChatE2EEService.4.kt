package com.selbelor.meet.chate2ee

import com.selbelor.meet.call.E2EECrypto
import com.selbelor.meet.core.ChatChannel
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.MeetError
import java.security.cert.X509Certificate
import java.time.Instant

class ChatE2EEService {
    private var state = ChatE2EEState()
    private var caCertificate: X509Certificate? = null
    private var intermediates: List<X509Certificate> = emptyList()

    private var myPrincipal: String = ""
    private var myDevice: String? = null
    private val logs = HashMap<String, ChatLogState>()

    suspend fun prepare(channel: ChatChannel): ChatLogState? {
        val cid = ChatE2EE.channelCid(channel.id)
        if (!ready) return null
        // A channel once pinned as encrypted is still processed even if it no longer reports e2ee.
        if (!channel.e2ee && state.pins[cid]?.encrypted != true) return null
        // Bridgeable channels are only handled after they have been pinned.
        if (channel.bridgeable && state.pins[cid] == null) return null

        var log = channel.log
        // A log shorter than the stored head sequence lags what was already accepted, so it is
        // refetched. An empty log is refetched too.
        if (log.isEmpty() || log.size.toLong() < (state.heads[cid]?.seq ?: 0L)) {
            // Without a relay, or when the fetch fails, the channel's own log is used
            val relay = relayOrNull()
            if (relay != null) {
                val (client, session) = relay
                val wire = runCatching {
                    client.get("/v1/chat/log", mapOf(
                        "session" to session,
                        "cid" to cid,
                        "after" to "0")) as Map<*, *>
                }.getOrNull()
                if (wire != null) {
                    log = ((wire["log"] as? List<*>)
                        ?: (wire["entries"] as? List<*>)
                        ?: emptyList<Any?>()).mapNotNull { ChatLogEntry.from(it) }
                }
            }
        }

        // Bundles for authors, current members and everyone named in entries are loaded before
        // replay, because verifyLogEntry fails without a bundle.
        val keys = (log.map { it.by } + channel.members + log.flatMap { it.who })
            .distinct()
        loadBundles(keys)

        val digests = log.mapNotNull { it.policy }
            .distinctBy { ChatE2EE.hex(it) }
        // Each distinct policy digest is fetched once, before replay applies the log rules.
        for (digest in digests) { OrgPolicyBook.shared.ensure(digest) }
        val replay = ChatLog.replay(
            cid, log,
            state.heads[cid]?.head,
            OrgPolicyBook.shared.logRules
        ) { e, bytes -> verifyLogEntry(e, bytes) }
        val chatKey = ChatConvKey.channel(channel.id).id
        val logState = replay.getOrElse {
            raise(chatKey, "This conversation's member list was changed in a way that could not be verified")
            return null
        }
        // A replay that succeeds but ends at sequence 0 or below (for example an empty log) is
        // still treated as unverifiable.
        if (logState.head.seq <= 0) {
            raise(chatKey, "The member list of this conversation could not be verified")
            return null
        }
        state.heads = state.heads + (cid to ChatHeadRecord(
            seq = logState.head.seq,
            hashes = log.map { ChatE2EE.hex(it.hash(cid)) }))
        pin(cid, since = logState.since)
        logs[cid] = logState
        // Replay succeeded, so any earlier replay failure banner is cleared before the member
        // comparison.
        clear(chatKey, "This conversation's member list was changed in a way that could not be verified")
        if (channel.members.toSet() != logState.members) {
            raise(chatKey, "The member list of this conversation could not be verified")
        } else {
            clear(chatKey, "The member list of this conversation could not be verified")
        }
        save()
        judgeDeferredMembers(cid)
        keepArchiveCurrent(channel, cid, logState)
        return logState
    }

    private fun verifyLogEntry(entry: ChatLogEntry, bytes: ByteArray): Boolean {
        val caCert = caCertificate ?: return false
        // Entries without a positive report time are rejected before any certificate work.
        if (entry.rts <= 0) return false
        val bundle = bundle(entry.by, entry.byDevice) ?: return false
        val signer: ChatCertCheck.Signer = ChatCertCheck.check(
            bundle.cert,
            chain = bundle.chain,
            expectedUser = entry.by,
            at = ms(entry.ts),
            reportTime = ms(entry.rts),
            ca = caCert,
            intermediates = intermediates) ?: return false
        val crypto = E2EECrypto.verify(
            signature = entry.sig,
            data = bytes,
            certificate = signer.cert)
        return crypto
    }

    fun logState(key: ChatConvKey): ChatLogState? =
        cid(key)?.let { logs[it] }

    suspend fun answerBaseline(channel: ChatChannel, yes: Boolean) {
        val cid = ChatE2EE.channelCid(channel.id)
        // The answer is stored either way. Only a yes goes on to post a confirm entry.
        state.baselineAnswer = state.baselineAnswer + (cid to yes)
        save()
        rebuildBanners()
        if (!yes) return
        val logState = logs[cid] ?: return
        val (client, session) = relayOrNull() ?: return
        // Chains onto the current head: seq is head plus one and prev is the head hash. ts never
        // goes below the last entry's, e.g. lastTS 1000 with now 900 gives 1000.
        val declared = ChatLogEntry(
            seq = logState.head.seq + 1,
            op = "confirm",
            by = myPrincipal,
            byDevice = myDevice,
            who = emptyList(),
            ts = maxOf(nowMs, logState.lastTS),
            prev = logState.head.hash)
        // If signing fails, the confirm entry is silently dropped.
        val sig = try { sign(declared.signedBytes(cid)) } catch (_: Throwable) { return }
        val entry = ChatLogEntry(
            seq = declared.seq, op = declared.op, by = myPrincipal, byDevice = myDevice,
            who = emptyList(), ts = declared.ts, prev = declared.prev, sig = sig)
        try {
            client.post("/v1/chat/log", mapOf(
                "session" to session, "cid" to cid, "entry" to entry.dict))
        } catch (_: Throwable) { /* a failed post is ignored */ }
    }

    fun baselineQuestion(key: ChatConvKey): Pair<Instant, String>? {
        val cid = cid(key) ?: return null
        val logState = logs[cid] ?: return null
        val by = logState.baselineBy ?: return null
        // The question is hidden once answered locally or once this principal has already
        // confirmed.
        if (state.baselineAnswer[cid] != null ||
            logState.confirmedBy.contains(myPrincipal)) return null
        return ms(logState.baselineTS) to by
    }

    fun baselineRefused(key: ChatConvKey): Boolean =
        cid(key)?.let { state.baselineAnswer[it] == false } == true

    fun logEntry(channel: ChatChannel, op: String, who: List<String>): Map<String, Any?>? {
        val cid = ChatE2EE.channelCid(channel.id)
        if (!isEncrypted(ChatConvKey.channel(channel.id), channel)) return null
        val logState = logs[cid]
            ?: throw MeetError.Message("The member list of this conversation could not be verified")
        val declared = ChatLogEntry(
            seq = logState.head.seq + 1,
            op = op,
            by = myPrincipal,
            byDevice = myDevice,
            who = ChatE2EE.byteSorted(who),
            ts = maxOf(nowMs, logState.lastTS),
            prev = logState.head.hash)
        // Unlike answerBaseline, a signing failure propagates to the caller.
        val sig = sign(declared.signedBytes(cid))
        return ChatLogEntry(
            seq = declared.seq, op = op, by = myPrincipal, byDevice = myDevice,
            who = declared.who, ts = declared.ts, prev = declared.prev, sig = sig).dict
    }

    fun createEntry(channelID: String, kind: String, members: List<String>,
                    bridgeable: Boolean): Map<String, Any?> {
        val cid = ChatE2EE.channelCid(channelID)
        // The creator is always included, duplicates are dropped, and the list is byte-sorted.
        val all = (members + myPrincipal).distinct().let { ChatE2EE.byteSorted(it) }
        // The first entry starts the chain at seq 1 with the zero hash as prev.
        val declared = ChatLogEntry(
            seq = 1, op = "create", by = myPrincipal, byDevice = myDevice,
            who = all, ts = nowMs, prev = ChatE2EE.zeroHash,
            purpose = kind, bridgeable = bridgeable, members = listOf(myPrincipal))
        val sig = sign(declared.signedBytes(cid))
        return ChatLogEntry(
            seq = 1, op = "create", by = myPrincipal, byDevice = myDevice,
            who = all, ts = declared.ts, prev = declared.prev,
            purpose = kind, bridgeable = bridgeable, members = listOf(myPrincipal),
            sig = sig).dict
    }

}
