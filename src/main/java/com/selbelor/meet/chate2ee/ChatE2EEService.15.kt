package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.ChatChannel
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.CertInfo
import java.security.cert.X509Certificate
import java.time.Instant

class ChatE2EEService {

    /** Result of `openDocument` and `open`. */
    class Opened(val mark: ChatE2EEMark, val env: ChatEnvelope?, val payload: CJSON?, val missingBefore: Int)

    private var me: String = ""
    private var intermediates: List<X509Certificate> = emptyList()
    private var ca: X509Certificate? = null

    private val bundles: HashMap<String, List<ChatBundle>> = hashMapOf()
    private var relayAIHistory: Boolean = false
    private var waiting: Map<String, Pair<ChatConvKey, Map<String, Any>>> = emptyMap()
    private var st: ChatE2EEState = ChatE2EEState()
    private var helloPolicyHashes: Set<String> = emptySet()

    /** Posts a link, unlink or remove entry for an app member to the conversation's log. */
    @Throws(MeetError.Message::class)
    suspend fun postAppEntry(channel: ChatChannel, op: String, app: String) {
        // op must be one of the three entry kinds and the member must be an app.
        if (!listOf("link_app", "unlink_app", "remove").contains(op) || ChatMemberKind.of(app) != ChatMemberKind.app) {
            throw MeetError.Message("That is not an app.")
        }
        prepare(channel)
        val entry = logEntry(channel, op, listOf(app))
            ?: throw MeetError.Message("Apps can be added only to end-to-end encrypted conversations here.")
        val (client, session) = relay()
        client.post("/v1/chat/log", mapOf("session" to session, "cid" to ChatE2EE.channelCid(channel.id), "entry" to entry))
    }
    fun openDocument(row: Map<String, Any?>, key: ChatConvKey): Opened {
        val r = row.toMutableMap()
        // A row without rts takes its ts.
        if (r["rts"] == null) r["rts"] = r["ts"]
        val mid = (r["id"] as? String) ?: ""
        val o = open(r, key, (r["from"] as? String) ?: "", mid, false, "", "", false)
        // Opening settles any waiting entry with the same mid.
        waiting = waiting - mid
        return o
    }
    /** Whether the key is for a cert minted after sign-in. */
    fun addedBySSO(b: ChatBundle): Boolean {
        val cert = CertChain.certificate(b.cert) ?: return false
        // A certificate that cannot be read or parsed counts as not added by sign-in.
        return runCatching { CertInfo(cert) }.getOrNull()?.viaSSO ?: false
    }
    private var ownCheckQueue: MutableList<OwnCheck> = mutableListOf()
    private var ownDevicesCheckedAt: Instant = Instant.EPOCH
    private class OwnCheck(val key: String, val members: ByteArray, val base: List<ChatE2EE.DeviceRef>)
    /** Runs the queued own-device checks (or at least every six hours) and raises an account notice for a hidden device. */
    suspend fun checkOwnDevices() {
        /**
         * 21_600_000 ms is six hours; once that has passed, own bundles reload even with an empty
         * queue.
         */
        val due = Instant.now().toEpochMilli() - ownDevicesCheckedAt.toEpochMilli() > 21_600_000L
        if (!ready || (!due && ownCheckQueue.isEmpty())) return
        val q = ownCheckQueue.toList()
        /**
         * The queue is taken and cleared before any suspending call, so checks queued meanwhile go
         * to the next pass instead of this one.
         */
        ownCheckQueue = mutableListOf()
        /**
         * The time is stamped before the fetch, so a failed fetch waits for six hours or a newly
         * queued check before running again.
         */
        ownDevicesCheckedAt = Instant.now()
        loadBundles(listOf(me), true)
        if (q.isEmpty()) return
        val caCert = ca ?: return
        val (client, session) = relayOrNull() ?: return
        @Suppress("UNCHECKED_CAST")
        val resp = runCatching {
            client.get("/v1/chat/devices", mapOf("session" to session, "p" to me)) as Map<String, Any?>
        }.getOrElse { return }
        /**
         * Either response key is accepted; a reply with neither gives no devices.
         */
        val rows = (resp["devices"] as? List<Any?>) ?: (resp["bundles"] as? List<Any?>) ?: emptyList()
        val devices = rows.mapNotNull { ChatBundle.from(it) }.filter { it.principal == me }
        for (item in q) {
            // A null result from hidden skips that queued item.
            for (ref in ChatOwnDevices.hidden(item.members, item.base, devices.map { it.ref }) ?: continue) {
                val bundle = devices.firstOrNull { it.device == ref.device }
                val verified = bundle?.verify(Instant.now(), caCert, intermediates)
                // A notice is raised only when the hidden device has no bundle or its bundle fails
                // verification against the CA.
                if (verified == null) raise("account",
                    "A device of yours that this device cannot see is receiving your messages. Check your devices.")
            }
        }
    }
    /** Own-account banners; no message text, only a pointer to action. */
    val accountNotices: List<String> get() = banners["account"] ?: emptyList()
    fun dismissAccountNotice(s: String) = clear("account", s)
    val aiCid: String? get() { val r = runCatching { ChatE2EE.aiCid(me) }; return r.getOrNull() }
    val aiPolicies: List<OrgPolicy> get() = OrgPolicyBook.shared.dmPolicies(me, me)
    val aiHistoryHome: ChatAIHistoryRules.Home
        get() = ChatAIHistoryRules.home(aiPolicies.map { it.hashHex }, relayAIHistory, helloPolicyHashes)
    /** Whether the AI queue holds 500 or more records. */
    val aiQueueFull: Boolean get() = (st.aiQueue ?: emptyList()).size >= 500
    /** Whether the wrap's members match this account's devices under its pinned policies; a mismatch queues an own-device check. */
    private fun aiMembersMatch(w: ChatWrap): Boolean {
        val devices = (bundles[me] ?: emptyList()).map { it.ref }
        val pols = (w.pols ?: emptyList()).mapNotNull { OrgPolicyBook.shared.policy(it) }
        // An unresolved pinned policy or any head other than none fails the match without queueing
        // a check.
        if (pols.size != (w.pols ?: emptyList()).size || w.head != ChatE2EE.Head.none) return false
        // Members may match either the current devices or the devices as of the wrap.
        if (listOf(devices, asOf(devices, w))
                .any { ChatDMSet.membersOK(w.members, it, me, me, pols) { OrgPolicyBook.shared.pinned(it) } }) return true
        // The check's base also holds the archive devices of the wrap's policies.
        ownCheckQueue.add(OwnCheck("account", w.members, devices + ChatDMSet.archiveDevices(ChatDMSet.policies(me, me, pols))))
        return false
    }
    /** Keeps an ai_history record on this device and, unless the home is this device, queues it for the relay; returns its mid, or "" when dropped. */
    suspend fun writeAIRecord(payload: CJSON): String {
        val cid = aiCid ?: return ""
        if (!ChatAIRecord.check(payload)) {
            // A record that fails the check is dropped and reported.
            postAIAudit(mapOf("event" to CJSON.str("ai_history_dropped"), "reason" to CJSON.str("invalid")))
            return ""
        }
        val mid = ChatE2EE.newMid()
        keepLocal(cid, mid, ChatKind.ai, "", payload)
        // The record is kept locally first, and flushAIQueue runs even when this record was not
        // queued.
        if (aiHistoryHome != ChatAIHistoryRules.Home.device) enqueueAI(ChatAIQueued(mid, ChatKind.ai, "", payload.encoded(), nowS()))
        flushAIQueue()
        return mid
    }
}
