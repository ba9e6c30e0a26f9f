package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.localizedDescription
import java.util.concurrent.CancellationException

class ChatE2EEService {

    /** The local working set. */
    private var st: ChatE2EEState = ChatE2EEState()

    private var me: String = ""
    private var myDevice: String = ""

    /** A member's DM bundles. */
    private val bundles = HashMap<String, List<ChatBundle>>()

    /** A sealed record: its message id and the encrypted envelope. */
    class Sealed(val mid: String, val enc: Map<String, Any>)

    /**
     * Removes one of my own AI records locally and, when AI history is kept on
     * the relay, queues a signed delete for it.
     */
    suspend fun deleteAIRecord(mid: String) {
        val aiCid = this.aiCid ?: return
        val record = st.items[mid] ?: return
        // Only my own AI records in the AI conversation can be deleted.
        if (record.cid == aiCid && record.kind == ChatKind.ai && record.from == me) {
            erase(mid)
            // When history lives on the device, the local erase is the whole delete.
            if (aiHistoryHome == ChatAIHistoryRules.Home.device) return
            enqueueAI(
                ChatAIQueued(
                    ChatE2EE.newMid(), ChatKind.delete, mid,
                    CJSON.obj("n" to CJSON.int(1)).encoded(), nowS()
                )
            )
            flushAIQueue()
        }
    }

    private fun keepLocal(cid: String, mid: String, kind: ChatKind, ref: String, payload: CJSON) {
        st.items = st.items + (mid to ChatPlainRecord(
            cid, mid, me, myDevice, kind, ref, nowMs, 0L, 0L, payload.encoded(),
            ChatE2EEMark.verified, nowS()
        ))
        save()
    }

    private fun enqueueAI(q: ChatAIQueued) {
        val aiQueue = st.aiQueue ?: emptyList()
        // Bounded queue: once 500 records are pending, new ones are not kept.
        if (aiQueue.size >= 500) return
        st.aiQueue = aiQueue + q
        save()
    }

    /**
     * Uploads queued AI-history records to the relay in order. Undecodable
     * entries are dropped; the first failed upload stops the flush and leaves
     * the rest queued.
     */
    suspend fun flushAIQueue() {
        if (!ready || aiHistoryHome != ChatAIHistoryRules.Home.relay) return
        val aiCid = this.aiCid ?: return
        while (true) {
            val q = st.aiQueue?.firstOrNull() ?: return
            val payload = runCatching { CJSON.decodeCanonical(q.payload) }.getOrNull()
            if (payload == null) {
                // This drop is not saved here; it persists with the next save() call.
                st.aiQueue = st.aiQueue?.drop(1)
                continue
            }
            try {
                val (client, session) = relay()
                val sealed = sealAI(aiCid, q.kind, payload, q.ref, q.mid)
                // A delete names its target record by q.ref and carries its own new mid as the
                // event id.
                if (q.kind == ChatKind.delete) {
                    client.post(
                        "/v1/ai/history/delete",
                        mapOf(
                            "session" to session,
                            "id" to q.ref,
                            "event" to sealed.mid,
                            "enc" to sealed.enc
                        )
                    )
                } else {
                    client.post(
                        "/v1/ai/history",
                        mapOf("session" to session, "id" to sealed.mid, "enc" to sealed.enc)
                    )
                }
                // Dequeue only after the post succeeds, so a failed record is retried first on the
                // next flush and order is kept.
                st.aiQueue = st.aiQueue?.drop(1)
                save()
            } catch (e: Exception) {
                // Rethrow cancellation so a cancelled coroutine stops instead of being logged and
                // treated as a failed upload.
                if (e is CancellationException) throw e
                log("ai-history: not written yet: " + e.localizedDescription)
                return
            }
        }
    }

    /**
     * Seals an AI record for my own devices plus every archive device the AI
     * policies require; fails while an archive's bundle is still missing.
     */
    private suspend fun sealAI(cid: String, kind: ChatKind, payload: CJSON, ref: String, mid: String): Sealed {
        val policies = aiPolicies
        loadBundles(listOf(me) + policies.mapNotNull { it.archive?.principal })
        for (policy in policies) {
            val archive = policy.archive
            // Throwing here is caught by flushAIQueue, so the record stays at the head of the
            // queue until the archive's bundle can be loaded.
            if (archive != null && bundle(archive.principal, archive.device) == null) {
                throw MeetError.Message(ChatPC1Words.waitingArchive(policy.label))
            }
        }
        // distinct() keeps a device that is both mine and an archive from being sealed twice.
        val devices = ((bundles[me] ?: emptyList()).map { it.ref } + ChatDMSet.archiveDevices(policies)).distinct()
        val current = epoch(cid, devices, ChatE2EE.Head.none, 0L, false, ChatDMSet.pols(policies))
        return finishSeal(cid, current, kind, payload, ref, mid, "", "", false, ChatE2EE.Head.none)
    }
}
