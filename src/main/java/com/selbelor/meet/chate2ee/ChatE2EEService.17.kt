package com.selbelor.meet.chate2ee

import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.plain

class ChatE2EEService(
    private val store: ChatStore,
    private val keyStore: ChatE2EEKeyStore,
    private val debug: (String) -> Unit = {},
    private val nearbyPeersForConfirm: () -> Array<PeerRecord> = { emptyArray() },
    private val canSendControl: () -> Boolean = { false }
) {
    private var me: String? = null
    private var relayAIHistory = false
    private var st = ChatE2EEState()
    private var aiWaiting: Map<String, Map<String, Any?>> = emptyMap()
    data class CatchUpAsk(val id: String, val room: String, val stay: String, val host: String, val joiner: ChatBundle)
    class Opened(val mark: ChatE2EEMark, val env: ChatEnvelope?, val payload: CJSON?, val missingBefore: Int)

    suspend fun fetchAIHistory() {
        if (!ready || !relayAIHistory) {
            return
        }
        val aiCid = aiCid ?: return
        val (client, session) = relayOrNull() ?: return
        reopenAIWaiting()
        while (true) {
            val after = st.aiAfter ?: 0L
            val resp: Map<String, Any?>
            try {
                resp = client.get("/v1/ai/history", mapOf("session" to session, "after" to after.toString(), "limit" to "500")) as? Map<String, Any?> ?: return
            } catch (_: Throwable) {
                return
            }
            val msgs = resp["messages"] as? List<*>
            val rows = (msgs ?: listOf<Any?>()).mapNotNull { it as? Map<String, Any?> }
            // Bundles are loaded for every sender in the page, plus the local user, before any row
            // is opened.
            loadBundles((rows.mapNotNull { it["from"] as? String } + me).distinct())
            for (row in rows) {
                openAIRow(row, aiCid)
            }
            val maxRts = rows.mapNotNull { ChatWire.uint(it["rts"]) }.maxOrNull()
            val newAfter = maxRts ?: after
            // If the highest rts did not move past the cursor, the same page would be fetched
            // forever, so the loop stops.
            if (newAfter <= after) {
                return
            }
            // The cursor is saved after each page, so an interrupted fetch resumes after the last
            // rts it handled.
            st.aiAfter = newAfter
            save()
            // A page shorter than the 500 limit is the last one. A full page loops again from the
            // saved cursor.
            if (rows.size < 500) return
        }
    }

    fun reopenAIWaiting() {
        val aiCid = aiCid ?: return
        for ((_, row) in aiWaiting) {
            openAIRow(row, aiCid)
        }
    }

    private fun openAIRow(row: Map<String, Any?>, cid: String) {
        val mid = row["id"] as? String ?: return
        val from = row["from"] as? String ?: return
        openCid(row, cid, channelKey = null, isDM = false, waitKey = null, from = from, mid = mid, live = false, rowThread = "", rowReply = "", rowAlso = false)
        val events = row["events"] as? List<*>
        for (ev in events.orEmpty().mapNotNull { it as? Map<String, Any?> }) {
            val evID = ev["id"] as? String ?: continue
            val evFrom = ev["from"] as? String ?: continue
            val opened = openCid(ev, cid, channelKey = null, isDM = false, waitKey = null, from = evFrom, mid = evID, live = false, rowThread = "", rowReply = "", rowAlso = false)
            val rec = st.items[mid]
            val env = opened.env ?: continue
            // Only a verified delete event aimed at this row may erase it
            if (opened.mark != ChatE2EEMark.verified || env.k != ChatKind.delete || env.r != mid) continue
            // For a target not in st.items, the rule check falls back to kind ai and the row's own
            // sender.
            if (!ChatRev6Rules.aiAllowed(cid, evFrom, ChatKind.delete, rec?.kind ?: ChatKind.ai, rec?.from ?: from)) continue
            erase(mid)
        }
    }

    fun aiHistory(limit: Int = 100, before: String? = null, query: String = ""): List<ChatAIHistoryItem> {
        val aiCid = aiCid ?: return emptyList()
        val qry = query.trim()
        var cands = st.items.values.filter { it.cid == aiCid && it.kind == ChatKind.ai && it.verdict == ChatE2EEMark.verified && it.from == me }.sortedByDescending { it.s }
        if (before != null) {
            val idx = cands.indexOfFirst { it.mid == before }
            // An unknown before id leaves the list unchanged, starting from the newest item.
            if (idx >= 0) cands = cands.drop(idx + 1)
        }
        val out = mutableListOf<ChatAIHistoryItem>()
        for (r in cands) {
            val obj = runCatching { CJSON.decodeCanonical(r.payload) }.getOrNull() ?: continue
            // s is in milliseconds. For example, 1500 becomes 1.5 seconds.
            val item = ChatAIHistoryItem(r.mid, r.s / 1000.0, obj)
            // A blank query matches everything. Otherwise the text is matched case-insensitively
            // against question and answer joined by a newline.
            if (qry.isNotEmpty() && !(item.question + "\n" + item.answer).contains(qry, ignoreCase = true)) continue
            out.add(item)
            if (out.size >= limit) break
        }
        return out
    }

    suspend fun postAIAudit(fields: Map<String, CJSON>) {
        val (client, session) = relayOrNull() ?: return
        val body = linkedMapOf<String, Any?>()
        body["v"] = 1
        body["rid"] = ChatE2EE.newMid()
        body["ts"] = nowMs
        body["session"] = session
        // Caller fields are written last, so they can replace v, rid, ts or session.
        for ((k, v) in fields) {
            body[k] = ChatStore.plain(v)
        }
        try {
            client.post("/v1/ai/audit", body)
        } catch (_: Throwable) {
            // Audit posting is best-effort; failures are ignored
        }
    }

}
