/*
 * Holds the process-wide state of documents shared in chat conversations and publishes it as state
 * flows. loadList asks the relay for a conversation's documents and merges them with documents
 * created here that the server does not list yet. It then calls load for each one, which pages
 * through the history, drops rows that fail verification or membership checks, and stores a
 * ChatDocBuild. Editor sessions and web hosts are created lazily per document; a host always sits
 * on a session, and load passes each fresh context to that session. handleEvent sends realtime
 * signals to aware, to forget for deletions, or to a background reload.
 */
package com.selbelor.meet.chat

import android.content.Intent
import android.net.Uri
import com.selbelor.meet.chate2ee.ChatKind
import com.selbelor.meet.chate2ee.ChatPayload
import com.selbelor.meet.chate2ee.ChatRules
import com.selbelor.meet.chate2ee.ChatWire
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.docs.DocsChat
import com.selbelor.meet.docs.DocsEditSession
import com.selbelor.meet.docs.DocsOpenContext
import com.selbelor.meet.docs.DocsRelaySender
import com.selbelor.meet.docs.DocsWebFiles
import com.selbelor.meet.docs.DocsWebHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.asStateFlow

/**
 * Every chat document's state: per-conversation summaries, loaded builds, and
 * the editor sessions, per document.
 */
class ChatDocsStore {
    companion object {
        /**
         * A single instance, created on first use and shared by every caller of `shared`.
         */
        val shared by lazy { ChatDocsStore() }
    }

    /**
     * `updated` is in seconds: loadList divides the relay's millisecond value by 1000, and
     * newDocument divides the current epoch milliseconds by 1000.0. `id` is the document id
     * itself.
     */
    data class Summary(val doc: String, val by: String, val updated: Double) {
        val id get() = doc
    }

    class Loaded(val build: ChatDocBuild, val loadedAt: Long) {
        /**
         * Equality compares only build content, notices and load time. Two loads of identical
         * content at different milliseconds are unequal, so the docs flow still emits a new map.
         */
        override fun equals(other: Any?) =
            other is Loaded && other.build.content == build.content &&
                other.build.notices == build.notices && other.loadedAt == loadedAt
        /**
         * Hashes content and load time, both of which equals also compares, so equal values hash
         * alike.
         */
        override fun hashCode() = build.content.hashCode() * 31 + loadedAt.hashCode()
    }

    /**
     * Keyed by ChatConvKey.id. loadList orders each list as local-only documents first, then
     * listed ones newest first; newDocument puts a new document at the front.
     */
    private val _summaries = kotlinx.coroutines.flow.MutableStateFlow(mapOf<String, List<Summary>>())
    val summaries = _summaries.asStateFlow()
    private val _docs = kotlinx.coroutines.flow.MutableStateFlow(mapOf<String, Loaded>())
    val docs = _docs.asStateFlow()
    /**
     * Ids of conversations whose list request is in flight; loadList removes the id in its finally
     * block.
     */
    private val _loading = kotlinx.coroutines.flow.MutableStateFlow(setOf<String>())
    val loading = _loading.asStateFlow()
    /**
     * Text of the last failure for display; loadList resets it after a successful listing.
     */
    val problem = kotlinx.coroutines.flow.MutableStateFlow("")
    /** doc → kind, recorded locally at creation. */
    private val _localKinds = kotlinx.coroutines.flow.MutableStateFlow(mapOf<String, ChatDocKind>())
    val localKinds = _localKinds.asStateFlow()

    /**
     * One editor session per document, kept after its editor closes, so background resumes can
     * keep using it.
     */
    private val sessions: HashMap<String, DocsEditSession> = HashMap()
    /**
     * At most one web host per document, created by editorHost and removed by closeEditor or
     * forget.
     */
    private val hosts: HashMap<String, DocsWebHost> = HashMap()
    /**
     * Document to conversation, so that presence signals, and realtime events without a usable
     * scope, can find where the document lives.
     */
    private val docKeys: HashMap<String, ChatConvKey> = HashMap()
    /**
     * Device id to display name per document, collected by load and passed to the editor context.
     */
    private val deviceNames: HashMap<String, Map<String, String>> = HashMap()
    /**
     * A SupervisorJob keeps one failing reload from cancelling the other reloads launched by
     * handleEvent.
     */
    private val scope = kotlinx.coroutines.CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val current get() = DocsChat.current

    /**
     * Editing needs an intact web bundle, a current chat with a device id, and send permission for
     * doc messages. Direct messages always count as membership; channels check the member list.
     */
    fun canEdit(key: ChatConvKey): Boolean {
        val chat = current
        if (!DocsWebFiles.bundleIntact || chat == null || chat.myDevice.isEmpty()) return false
        val mustEncrypt = try {
            chat.mustEncrypt(key)
        } catch (e: Exception) {
            // Undecidable → not editable.
            return false
        }
        val isMember = key.scope == ChatConvKey.Scope.dm || chat.members(key).contains(chat.me)
        if (!ChatRules.maySend(ChatKind.doc, chat.me, isMember, false, null)) return false
        // An encrypted conversation also needs a clear send verdict.
        return !mustEncrypt || chat.sendVerdictSentence(key) == null
    }

    /**
     * Who may delete this chat document: its author, or — in a channel — a log
     * admin, or the channel's creator when there is no log admin set.
     */
    fun canDelete(key: ChatConvKey, doc: String): Boolean {
        val chat = current ?: return false
        // Authorship is read from the summaries, so a document missing from this conversation's
        // list cannot be deleted on that ground.
        if (summaries.value[key.id]?.firstOrNull { it.doc == doc }?.by == chat.me) return true
        if (key.scope != ChatConvKey.Scope.channel) return false
        val admins = chat.logAdmins(key)
        // A null admin list means no log admin is set, so the channel creator decides; an empty
        // list lets nobody through this path.
        return if (admins != null) admins.contains(chat.me)
        else chat.channelCreatedBy(key.target) == chat.me
    }

    /** Canvas vs Grid — from the loaded content's type, else the local record, else the journal. */
    fun kind(doc: String): ChatDocKind {
        val built = docs.value[doc]?.build?.content?.type
        // Any non-empty type other than "list" counts as a canvas.
        if (!built.isNullOrEmpty()) return if (built == "list") ChatDocKind.list else ChatDocKind.canvas
        // Fallback used before the document is loaded: first the kind recorded at creation, then
        // the journal's kind.
        return localKinds.value[doc] ?: if (
            com.selbelor.meet.docs.DocsJournalStore.shared.doc(doc).kind == "list"
        ) ChatDocKind.list else ChatDocKind.canvas
    }

    fun session(doc: String): DocsEditSession? = sessions[doc]

    /**
     * Reuses an existing session. Otherwise it returns null when there is no chat, no editing
     * right or no conversation id, so editorHost also yields null in those cases.
     */
    private fun makeSession(key: ChatConvKey, doc: String): DocsEditSession? {
        sessions[doc]?.let { return it }
        val chat = current ?: return null
        if (!canEdit(key)) return null
        val cid = chat.cid(key) ?: return null
        val s = DocsEditSession(
            cid, doc, chat.myDevice, kind(doc).rawValue,
            com.selbelor.meet.docs.DocsJournalStore.shared,
            DocsRelaySender(key, doc), context(key, doc)
        )
        // Links the chat cannot open itself go to the system as a VIEW intent.
        s.onLink = { webUrl ->
            val chat2 = DocsChat.current
            val local = chat2 != null && chat2.openURL(webUrl)
            if (!local) {
                // With no context stored, the link is dropped. The NEW_TASK flag lets a
                // non-activity context start the viewer, and a failed start, such as no handling
                // app, is ignored.
                DocsWebFiles.context?.let { ctx ->
                    try {
                        ctx.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (_: Exception) {}
                }
            }
        }
        // Recording the key here lets presence signals reach a session for a document that was
        // never loaded.
        sessions[doc] = s
        docKeys[doc] = key
        return s
    }

    /** The editor host backing ONE open editor (created on first open). */
    fun editorHost(key: ChatConvKey, doc: String): DocsWebHost? {
        hosts[doc]?.let { return it }
        val s = makeSession(key, doc) ?: return null
        s.kick()
        val h = DocsWebHost(s, kind(doc) == ChatDocKind.list)
        hosts[doc] = h
        return h
    }

    fun closeEditor(doc: String) {
        // Only the host is torn down; the session stays in sessions.
        hosts[doc]?.teardown()
        hosts.remove(doc)
    }

    /**
     * Builds a snapshot of the loaded build's fields for the editor. seenG is this device's entry,
     * or 0 when it has none. Without a loaded build, only readOnly, me and names are set.
     */
    private fun context(key: ChatConvKey, doc: String): DocsOpenContext {
        val ctx = DocsOpenContext()
        ctx.readOnly = !canEdit(key)
        val chat = current
        if (chat != null) {
            val md = chat.myDevice
            ctx.me = mapOf("device" to md, "name" to chat.displayName(chat.me))
            ctx.names = deviceNames[doc] ?: emptyMap()
            docs.value[doc]?.build?.let { b ->
                ctx.base = b.base
                ctx.baseUpto = b.baseUpto
                ctx.accepted = b.accepted
                ctx.missing = b.missing
                ctx.seenG = b.seenG[md] ?: 0
                ctx.svClients = b.svClients
                ctx.checks = b.checks
            }
        }
        return ctx
    }

    fun newDocument(key: ChatConvKey, kind: ChatDocKind): String? {
        val chat = current
        if (!canEdit(key) || chat == null) return null
        // The id is 16 random bytes in hex.
        val doc = com.selbelor.meet.chate2ee.ChatE2EE.hex(com.selbelor.meet.chate2ee.ChatE2EE.randomBytes(16))
        try {
            // The journal is seeded before any store state changes, so a failed write leaves
            // nothing half-created.
            com.selbelor.meet.docs.DocsJournalStore.shared.update(doc) { d ->
                d.g = 1; d.newType = kind.rawValue; d.kind = kind.rawValue
            }
        } catch (_: Exception) {
            problem.value = "This phone cannot save edits right now. Free some space and open the canvas again."
            return null
        }
        docKeys[doc] = key
        _localKinds.value = localKinds.value + (doc to kind)
        // The author is this user, and the timestamp is in seconds to match relay summaries.
        _summaries.value = summaries.value + (
            key.id to listOf(Summary(doc, chat.me, System.currentTimeMillis() / 1000.0)) +
                (summaries.value[key.id] ?: emptyList())
        )
        return doc
    }

    /**
     * Deletes this chat document at the relay (unless it only exists locally)
     * and forgets it here. Returns false and sets [problem] if the relay call
     * fails.
     */
    suspend fun delete(key: ChatConvKey, doc: String): Boolean {
        // A document only known locally has nothing to delete remotely.
        if (docs.value[doc] != null || localKinds.value[doc] == null) {
            // The relay call is skipped only for a document that is not loaded but still has a
            // local kind record, meaning it was created here and not yet listed, since loadList
            // clears those records for listed documents.
            try {
                DocsRelaySender(key, doc).delete()
            } catch (e: Exception) {
                problem.value = e.localizedDescription
                return false
            }
        }
        // Local state is dropped only after a successful relay delete or a skipped one.
        forget(key, doc)
        return true
    }

    private fun forget(key: ChatConvKey?, doc: String) {
        // The session is told about the deletion before it is dropped, and then the editor is
        // closed. A failed journal removal is ignored. Summaries change only when a conversation
        // key is known.
        sessions[doc]?.deleted()
        sessions.remove(doc)
        closeEditor(doc)
        _docs.value = docs.value - doc
        _localKinds.value = localKinds.value - doc
        docKeys.remove(doc)
        deviceNames.remove(doc)
        try { com.selbelor.meet.docs.DocsJournalStore.shared.remove(doc) } catch (_: Exception) {}
        key?.let { summaries.value[it.id]?.let { list ->
            _summaries.value = summaries.value + (it.id to list.filter { s -> s.doc != doc })
        } }
    }

    /** Re-engage sessions whose journals hold pending edits. */
    private fun resumePending(key: ChatConvKey, docIds: List<String>) {
        // Only documents whose journal has entries or an outstanding edit are resumed. Documents
        // with an open editor are skipped, since their host already drives the session.
        if (!canEdit(key)) return
        for (doc in docIds) {
            val journal = com.selbelor.meet.docs.DocsJournalStore.shared.doc(doc)
            if (journal.entries.isEmpty() && journal.outstanding == null) continue
            if (hosts[doc] != null) continue
            makeSession(key, doc)?.resumeInBackground()
        }
    }

    /** Applies a peer's presence signal to the open editor session. */
    private fun aware(e: Map<String, Any?>) {
        // A signal is ignored unless the document already has a session and a known conversation.
        val chat = current ?: return
        val doc = e["doc"] as? String ?: return
        val session = sessions[doc] ?: return
        val key = docKeys[doc] ?: return
        val from = e["from"] as? String ?: return
        val device: String
        val selfPayload: ByteArray?
        val histPayload: ByteArray?
        if (e["enc"] != null) {
            val opened = chat.openDocument(e, key)
            val env = opened.env ?: return
            val b = opened.payload ?: return
            // Encrypted signals must verify, be of kind docaware and name this document.
            if (!opened.verified ||
                env.k != ChatKind.docaware || ChatDocRules.docID(env.r) != doc) return
            device = env.d
            selfPayload = ChatPayload.base64(b["a"])
            histPayload = ChatPayload.base64(b["h"])
        } else {
            val body = e["body"] as? Map<*, *> ?: return
            device = body["d"] as? String ?: ""
            // Plain signals decode each payload with a 1 shl 10 (1024) byte limit; a decode
            // failure makes it null, and the signal is dropped below.
            selfPayload = runCatching { com.selbelor.meet.docs.DocsBridgeParse.base64(body["a"], 1 shl 10) }.getOrNull()
            histPayload = runCatching { com.selbelor.meet.docs.DocsBridgeParse.base64(body["h"], 1 shl 10) }.getOrNull()
        }
        // Malformed device ids and this device's own echo are dropped.
        if (!com.selbelor.meet.chate2ee.ChatE2EE.isHex(device, 8) || device == chat.myDevice) return
        // The 1024-byte cap is checked again here because the encrypted path decodes without a
        // limit.
        if (selfPayload == null || histPayload == null ||
            selfPayload.size > 1 shl 10 || histPayload.size > 1 shl 10) return
        session.peerAware(device, chat.displayName(from), selfPayload, histPayload)
    }

    /**
     * A mutable map, so callers can add the session and paging fields.
     */
    private fun scope(key: ChatConvKey): MutableMap<String, String> =
        if (key.scope == ChatConvKey.Scope.dm) linkedMapOf("scope" to "dm", "with" to key.target)
        else linkedMapOf("scope" to "channel", "channel" to key.target)

    suspend fun loadList(key: ChatConvKey) {
        val chat = current ?: return
        // When the relay is unavailable the function returns quietly, without touching loading or
        // problem.
        val (c, s) = try { chat.relay() } catch (e: Exception) { return }
        _loading.value = loading.value + key.id
        try {
            val body = c.get("/v1/docs/list", scope(key).also { it["session"] = s })
            val docs = (body["docs"] as? List<*> ?: emptyList<Any?>())
                .mapNotNull { value ->
                    val d = value as? Map<*, *> ?: return@mapNotNull null
                    val docID = d["doc"] as? String ?: return@mapNotNull null
                    // Non-map entries and ids that fail the hex check are dropped. The updated
                    // value is divided by 1000, so 2500 becomes 2.5.
                    if (!com.selbelor.meet.chate2ee.ChatE2EE.isHex(docID, 16)) return@mapNotNull null
                    Summary(docID, d["by"] as? String ?: "",
                        (com.selbelor.meet.core.chatNumber(d["updated"]) ?: 0.0) / 1000)
                }
            // Listed documents drop their local kind record; documents created
            // here that the server does not list yet are kept.
            val listed = docs.map { it.doc }.toSet()
            _localKinds.value = localKinds.value - listed
            // This is computed after the listed ids lose their local kind, so only documents still
            // unknown to the server stay local-only.
            val localOnly = (summaries.value[key.id] ?: emptyList())
                .filter { localKinds.value[it.doc] != null && it.doc !in listed }
            _summaries.value = summaries.value + (
                key.id to localOnly + docs.sortedByDescending { it.updated }
            )
            problem.value = ""
            // Documents load one after another, and a load failure there sets problem without
            // stopping the loop.
            for (d in docs) load(key, d.doc)
            resumePending(key, docs.map { it.doc } + localOnly.map { it.doc })
        } catch (e: Exception) {
            problem.value = e.localizedDescription
        } finally {
            _loading.value = loading.value - key.id
        }
    }

    /** Replay + verify one file's log into its live view. */
    suspend fun load(key: ChatConvKey, doc: String) {
        val chat = current ?: return
        val (c, s) = try { chat.relay() } catch (e: Exception) { return }
        val cid = chat.cid(key) ?: return
        val rows = ArrayList<Map<String, Any?>>()
        try {
            // The cursor starts at 0 and pages of up to 500 rows are requested. For example, seqs
            // 1–500 with more set move the cursor to 500, and a next page of 501–740 without more
            // ends the loop.
            var after = 0L
            while (true) {
                val page = c.get(
                    "/v1/docs/history",
                    scope(key).also {
                        it["session"] = s
                        it["doc"] = doc
                        it["after"] = after.toString()
                        it["limit"] = "500"
                    }
                )
                val rawRows = page["rows"] as? List<*> ?: emptyList<Any?>()
                val pageRows = rawRows.filterIsInstance<Map<String, Any?>>()
                rows.addAll(pageRows)
                val maxSeq = pageRows.mapNotNull { ChatWire.uint(it["seq"]) }.maxOrNull() ?: after
                // The loop goes on only when the page's highest seq moved past the cursor, so an
                // empty page or a repeated page ends it even if more is true.
                if (page["more"] == true && maxSeq > after) { after = maxSeq; continue }
                break
            }
        } catch (e: Exception) {
            problem.value = e.localizedDescription
            return
        }
        // Members who may send here: the signed log's roster when there is one.
        val members = chat.logMembers(key) ?: chat.members(key).toSet()
        val built = ArrayList<ChatDocRowInput>()
        val names = HashMap<String, String>()
        for (row in rows) {
            val seq = ChatWire.uint(row["seq"]) ?: continue
            val from = row["from"] as? String ?: continue
            // Rows for another document are skipped.
            val rowDoc = row["doc"] as? String ?: doc
            if (rowDoc != doc) continue
            // Row timestamps are converted from milliseconds to seconds.
            val ts = ((com.selbelor.meet.core.chatNumber(row["ts"]) ?: 0.0) / 1000)
            val messageId = row["id"] as? String ?: ""
            if (row["enc"] != null) {
                val opened = chat.openDocument(row, key)
                val env = opened.env ?: continue
                val payload = opened.payload ?: continue
                // Encrypted rows must verify, be doc or docsnap messages, and name this document.
                if (!opened.verified ||
                    (env.k != ChatKind.doc && env.k != ChatKind.docsnap) ||
                    ChatDocRules.docID(env.r) != doc) continue
                // A sender who has left the channel no longer counts.
                if (!ChatRules.maySend(
                        env.k,
                        from,
                        key.scope == ChatConvKey.Scope.dm || members.contains(from),
                        false,
                        null
                    )
                ) continue
                built += ChatDocRowInput(seq, from, env.d, env.k, payload, env.e, env.c, ts, messageId)
                names[env.d] = chat.displayName(from)
            } else {
                val body = row["body"] ?: continue
                val kind = ChatKind.of(row["kind"] as? String) ?: continue
                if (kind != ChatKind.doc && kind != ChatKind.docsnap) continue
                // A body that fails to parse is skipped, along with rows whose device id fails the
                // hex check.
                val b = try { com.selbelor.meet.chate2ee.OrgPolicyVerify.cjson(body) }
                    catch (e: Exception) { continue }
                val device = b["d"]?.text ?: continue
                if (!com.selbelor.meet.chate2ee.ChatE2EE.isHex(device, 8)) continue
                // A plaintext row uses its own sequence as its clock.
                built += ChatDocRowInput(seq, from, device, kind, b, 0L, seq, ts, messageId)
                names[device] = chat.displayName(from)
            }
        }
        val firstSeq = rows.mapNotNull { ChatWire.uint(it["seq"]) }.minOrNull()
        // The history counts as complete when there are no rows or the earliest seq is at most 1.
        // A first seq of 37, for example, marks it incomplete.
        val complete = firstSeq == null || firstSeq <= 1
        val build = ChatDocBuild.build(cid, doc, built, complete) {
            chat.displayName(it)
        }
        // The stored value always gets a new load time, and then the names and key are recorded
        // before an open session is refreshed with a new context.
        _docs.value = docs.value + (doc to Loaded(build, System.currentTimeMillis()))
        deviceNames[doc] = names
        docKeys[doc] = key
        sessions[doc]?.refresh(context(key, doc))
    }

    /** Realtime: apply a live doc signal to its loaded state + open editor. */
    fun handleEvent(e: Map<String, Any?>) {
        // Presence signals are handled before the loaded check, since aware only needs a session.
        if (e["type"] == "doc_aware") { aware(e); return }
        val doc = e["doc"] as? String ?: return
        // Only loaded documents and deletions are handled.
        if (docs.value[doc] == null && e["type"] != "doc_deleted") return
        // The key comes from the event's scope fields. A missing target gives null, which falls
        // back to the recorded key.
        val key = if (e["scope"] == "dm")
            (e["with"] as? String)?.let { ChatConvKey.dm(it) }
        else (e["channel"] as? String)?.let { ChatConvKey.channel(it) }
        if (e["type"] == "doc_deleted") {
            // A deletion with no key at all still clears local state but leaves summaries as they
            // are.
            forget(key ?: docKeys[doc], doc)
            return
        }
        val k = key ?: docKeys[doc] ?: return
        // Each event reloads the whole history on the main-dispatcher scope.
        scope.launch { load(k, doc) }
    }

    /**
     * Each document's kind is resolved by kind(), so it may change once its content loads.
     */
    fun items(key: ChatConvKey, kind: ChatDocKind): List<Summary> =
        summaries.value[key.id].orEmpty().filter { kind(it.doc) == kind }
}
