package com.selbelor.meet.docs

import com.selbelor.meet.chat.ChatDocAccepted
import com.selbelor.meet.chat.ChatDocBuild
import com.selbelor.meet.chat.ChatDocRowKey
import com.selbelor.meet.chat.ChatDocRules
import com.selbelor.meet.chat.YUpdate
import com.selbelor.meet.chat.YjsError
import com.selbelor.meet.chate2ee.ChatE2EE
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

fun isWhitespaceOrNewline(cp: Int): Boolean = Character.isWhitespace(cp) || Character.isSpaceChar(cp) || cp == '\u0085'.code

// Trims leading and trailing whitespace by code point, including NEL (U+0085).
fun String.trimmedWhitespace(): String {
    var start = 0
    var end = length
    while (start < end) {
        val cp = codePointAt(start)
        if (!isWhitespaceOrNewline(cp)) break
        // Stepping by char count keeps surrogate pairs whole.
        start += Character.charCount(cp)
    }
    // Stopping at start makes an all-whitespace string return empty, and the indices never cross.
    while (end > start) {
        val cp = codePointBefore(end)
        if (!isWhitespaceOrNewline(cp)) break
        end -= Character.charCount(cp)
    }
    return substring(start, end)
}

/** Edit session for one open canvas or list: keeps the local journal of edits, forms them
 *  into batches with the page, posts them and relays the page's other messages. */
class DocsEditSession(
    val cid: String,
    val doc: String,
    val device: String,
    kind: String,
    val store: DocsJournalStore,
    val poster: DocsPosting,
    context: DocsOpenContext,
    // Without a scope the session uses its own on the main dispatcher.
    scope: CoroutineScope? = null) {

    /** Only "list" is taken as given; anything else opens as a canvas. */
    val kind = if (kind == "list") "list" else "canvas"

    /** Replaced by [refresh]. */
    var context: DocsOpenContext = context
        private set

    val journal: DocsDocJournal get() = store.doc(doc)

    private val _state = MutableStateFlow<State>(State.Reloading)
    val state: StateFlow<State> = _state.asStateFlow()

    /** The notice sent with the last open. */
    private val _notice = MutableStateFlow("")
    val notice: StateFlow<String> = _notice.asStateFlow()

    /** True once the page stopped; cleared by [attach]. */
    private val _stopped = MutableStateFlow(false)
    val stopped: StateFlow<Boolean> = _stopped.asStateFlow()

    /** True while posting fails for want of a connection. */
    private val _offline = MutableStateFlow(false)
    val offline: StateFlow<Boolean> = _offline.asStateFlow()

    /** True while a change is being written to the journal. */
    private val _writing = MutableStateFlow(false)
    val writing: StateFlow<Boolean> = _writing.asStateFlow()

    /** Mirrors of the page's list model and title. */
    private val _list = MutableStateFlow<DocsListModel?>(null)
    val list: StateFlow<DocsListModel?> = _list.asStateFlow()
    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()

    /** Senders whose snapshot failed the check on this device. */
    private val _mismatchFrom = MutableStateFlow<List<String>>(emptyList())
    val mismatchFrom: StateFlow<List<String>> = _mismatchFrom.asStateFlow()

    /** Bumped after every successful journal write. */
    private val _journalVersion = MutableStateFlow(0L)
    val journalVersion: StateFlow<Long> = _journalVersion.asStateFlow()

    // The current page, held weakly.
    private var pageRef: WeakReference<DocsPageLink>? = null

    /** Called with a link from the page that passed [DocsLinkRules]. */
    var onLink: ((String) -> Unit)? = null

    // Bumped on every open, detach and page stop; page messages for another view are ignored.
    var view = 0
        private set

    /** True while editing with a live page. */
    val editable: Boolean get() = state.value == State.Editing && !stopped.value && page != null

    /**
     * Depends on the journal's generation, so it changes after every reload that bumps `g`.
     */
    val client: Long get() = ChatDocRules.clientID(cid, doc, device, journal.g)

    /** The status sentence the sheet renders, in the sheet's own words. */
    val statusText: String get() {
        // Checked in order: stopped, read-only, waiting, writing, offline, then saved.
        if (stopped.value) return "The canvas editor stopped. Close and open the canvas again."
        (state.value as? State.ReadOnly)?.let { return it.words }
        if (state.value == State.WaitingForBatch) {
            return "Waiting to send an earlier edit before reloading this canvas."
        }
        if (writing.value) return "Saving..."
        val journal = this.journal
        // The offline sentence appears only when something is still unsent.
        if (offline.value && (journal.entries.isNotEmpty() || journal.outstanding != null)) {
            return "Saved on this phone. It is sent when you are back online."
        }
        return "Saved on this phone"
    }

    /**
     * Created on first use, so a session given a scope never makes its own.
     */
    private val sessionScope: CoroutineScope by lazy {
        scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }
    private var pumpJob: Job? = null
    private var needsPump = false
    private var retryJob: Job? = null

    /** Whether the pump runs on its own, pacing batches by [batchIntervalMs]. */
    var autoPump = true
    var batchIntervalMs = 250L
    private var lastPost = 0L

    /** Seconds to wait before the next retry after a temporary failure. */
    private var retryDelay = 1.0

    /** The current page, if still attached. */
    val page: DocsPageLink? get() = pageRef?.get()

    /** Writes the journal, then bumps [journalVersion]. */
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class,
        NoSuchPaddingException::class)
    private fun update(change: (DocsDocJournal) -> Unit) {
        store.update(doc, change)
        // Not bumped if the store throws.
        _journalVersion.value++
    }

    fun attach(page: DocsPageLink) {
        pageRef = WeakReference(page)
        // The view is not bumped here; the open that follows Ready does that.
        _stopped.value = false
    }

    /** Forgets the page and bumps the view, so its late messages are ignored. */
    fun detach() {
        pageRef = null
        view++
    }

    /** The page stopped: mark the session stopped, forget the page and bump the view. */
    fun pageStopped() {
        _stopped.value = true
        pageRef = null
        view++
    }

    /** The inbound bridge. Ready and Error are always handled; any other message only when
     *  its `v` is the current view and the page has not stopped. `ok` says whether the
     *  message was acted on.
     *  @return the JS-callback envelope for the caller. */
    fun handle(m: DocsInbound): Map<String, Any?> {
        if (m is DocsInbound.Ready) {
            open()
            return mapOf("ok" to true)
        }
        if (m is DocsInbound.Error) {
            // Page-side errors are only logged.
            DocsLog.code("page_" + m.code)
            return mapOf("ok" to true)
        }
        // Ready and Error act before this check, so a page can always reopen or log.
        if (m.view != view || stopped.value) return mapOf("ok" to false)
        when (m) {
            is DocsInbound.Change -> return change(m.u)
            is DocsInbound.Batch -> batchAnswer(m.batch, m.u)
            is DocsInbound.Snapshot -> snapshot(m.u, m.sv)
            is DocsInbound.Verdict -> verdict(m.snap, m.ok)
            is DocsInbound.Aware -> aware(m.a, m.h)
            is DocsInbound.Title -> _title.value = m.title
            is DocsInbound.ListUpdate -> _list.value = m.model
            is DocsInbound.Link ->
                DocsLinkRules.ok(m.href)?.let { onLink?.invoke(it) }
            is DocsInbound.Ready, is DocsInbound.Error -> {}
        }
        return mapOf("ok" to true)
    }

    /** The page could not read a change: refuse it and reload. */
    fun changeUnreadable(code: String) {
        localRefusal(
            "This edit could not be saved, so the canvas was reloaded. Changes made after it were not kept.",
            "unreadable_$code")
    }

    /** Sends the page everything it needs to show the document: the base, the accepted
     *  updates and the local journal. */
    fun open() {
        try {
            update {
                // Batches still forming are dropped.
                it.batches.removeAll { b -> b.state == DocsBatchRecord.State.forming }
                // The first open picks this device's generation.
                if (it.g == 0L) {
                    it.g = ChatDocBuild.myGeneration(cid, doc, device, context.seenG, context.svClients)
                }
                // The document kind is recorded once.
                if (it.kind.isEmpty()) it.kind = kind
            }
        } catch (_: Exception) {
            _state.value = State.ReadOnly(
                "This phone cannot save edits right now. Free some space and open the canvas again.")
        }
        // Each open starts a new view, so messages the page sent for an earlier open are refused
        // by `handle`.
        view++
        val journal = journal
        val accepted = context.accepted
        val seenMids = accepted.mapTo(mutableSetOf(), ChatDocAccepted::mid)
        // Accepted rows in the journal that the context does not list yet.
        val pendingParents = journal.accepted.filterNot { it.mid in seenMids }
        val accept = accepted.map { ChatE2EE.b64(it.u) } + pendingParents.map { ChatE2EE.b64(it.u) }
        val readOnly = state.value is State.ReadOnly || context.readOnly
        // A new document with nothing in it yet.
        val fresh = journal.newType != null &&
            context.base == null && accepted.isEmpty() && journal.accepted.isEmpty() &&
            journal.entries.isEmpty()
        // The pending notice goes out with this open only.
        _notice.value = pendingNotice
        // The notice goes out with this open only.
        pendingNotice = ""
        val openMessage = mapOf<String, Any?>(
            "t" to "open", "v" to view, "kind" to kind,
            "client" to client, "g" to journal.g,
            "base" to (context.base?.let { ChatE2EE.b64(it) } ?: ""),
            "updates" to accept,
            // Local entries in jid order.
            "journal" to journal.entries.sortedBy { it.jid }.map { mapOf("jid" to it.jid, "u" to ChatE2EE.b64(it.u)) },
            "me" to context.me,
            "names" to context.names,
            "readOnly" to readOnly,
            "missing" to context.missing,
            "notice" to notice.value,
            "fresh" to fresh)
        // Every accepted update sent in this open counts as delivered, so `refresh` sends only
        // newer ones.
        delivered = (seenMids + pendingParents.map { it.mid }).toMutableSet()
        // Snapshot checks are asked again after each open unless a verdict is stored.
        checked = HashSet()
        // A ReadOnly state is never lifted by an open.
        if (!readOnly) _state.value = State.Editing
        page?.deliver(openMessage)
        sendChecks()
        kick()
    }

    /**
     * Push a chat-driven refresh (another device's canvas edit) into the current open
     * session: adopt the new context, drop journal rows it now lists, then deliver ONLY
     * accepted updates this session has not delivered yet.
     */
    fun refresh(ctx: DocsOpenContext) {
        context = ctx
        val nowMids = ctx.accepted.mapTo(mutableSetOf(), ChatDocAccepted::mid)
        // Rows now listed by the context are dropped from the journal's own accepted list. A
        // failed write is ignored, since `open` filters those rows by mid anyway.
        if (journal.accepted.any { it.mid in nowMids }) {
            try { update { d -> d.accepted.removeAll { it.mid in nowMids } } } catch (_: Exception) {}
        }
        if (page == null || stopped.value) return
        for (a in ctx.accepted) {
            // Rows with an empty mid are never sent, because they could not be recorded as
            // delivered.
            if (a.mid.isEmpty() || a.mid in delivered) continue
            page?.deliver(mapOf("t" to "remote", "u" to ChatE2EE.b64(a.u)))
            delivered.add(a.mid)
        }
        sendChecks()
    }

    /** Presence relay: a chat peer's name and cursor, passed on to the page. */
    fun peerAware(device: String, name: String, a: ByteArray, h: ByteArray) {
        if (page == null || stopped.value) return
        page?.deliver(mapOf(
            "t" to "aware", "device" to device, "name" to name,
            "a" to ChatE2EE.b64(a), "h" to ChatE2EE.b64(h)))
    }

    /** Bridge → page: a command for the page while editing. */
    fun command(name: String, args: Map<String, Any?> = emptyMap()) {
        if (!editable) return
        page?.deliver(mapOf("t" to "cmd", "name" to name, "args" to args))
    }

    /** Bridge → page: a LIST cell/row edit while editing. */
    fun listEdit(op: String, row: Int? = null, rowID: String? = null, col: Any? = null,
        value: Any? = null, column: Map<String, Any?>? = null) {
        if (!editable) return
        val msg = mutableMapOf<String, Any?>("t" to "listEdit", "op" to op, "value" to value)
        row?.let { msg["row"] = it }
        rowID?.let { msg["rowId"] = it }
        col?.let { msg["col"] = it }
        column?.let { msg["column"] = it }
        page?.deliver(msg)
    }

    /** The document was deleted: tell the page, remove the journal and go read-only. */
    fun deleted() {
        page?.deliver(mapOf<String, Any?>("t" to "deleted"))
        try { store.remove(doc); _journalVersion.value++ } catch (_: Exception) {}
        _state.value = State.ReadOnly("")
    }

    // ---- page → engine -------------------------------------------------------

    private fun change(bytes: ByteArray): Map<String, Any?> {
        if (state.value != State.Editing) return mapOf("ok" to false)
        // Largest change accepted from the page, in bytes.
        if (bytes.size > 47104) {
            localRefusal("This change is too large to make on this phone. Make it on a computer. Changes made after it were not kept.",
                "too_large")
            return mapOf("ok" to false)
        }
        val g = journal.g
        try {
            ChatDocRules.checkDoc(
                cid, doc, device, g, bytes, context.seenG)
        } catch (e: Exception) {
            // Any failure that is not a YjsError is refused as malformed.
            val code = (e as? YjsError)?.code ?: "malformed"
            val words = if (code == "too_large") {
                "This change is too large to make on this phone. Make it on a computer. Changes made after it were not kept."
            } else {
                "This edit could not be saved, so the canvas was reloaded. Changes made after it were not kept."
            }
            localRefusal(words, code)
            return mapOf("ok" to false)
        }
        var jid = 0L
        _writing.value = true
        try {
            update { d ->
                if (!ChatE2EE.validCounter(d.nextJid)) throw DocsBridgeError("jid")
                jid = d.nextJid
                d.nextJid++
                d.entries.add(DocsJournalEntry(jid, d.g, bytes))
            }
        } catch (_: Exception) {
            _writing.value = false
            cannotWrite()
            return mapOf("ok" to false)
        }
        _writing.value = false
        kick()
        // The jid assigned to the change is returned to the page in the answer.
        return mapOf("ok" to true, "jid" to jid)
    }

    /** Refuses a local change: tell the page, drop journal entries from `dropFrom` on if
     *  given, then reload at once, or after the outstanding batch settles. */
    private fun localRefusal(words: String, code: String, dropFrom: Long? = null) {
        // Only the first refusal while editing acts. Later ones, during Refusing or
        // WaitingForBatch, are ignored.
        if (state.value != State.Editing) return
        DocsLog.code("change_refused_$code")
        _state.value = State.Refusing
        pendingNotice = words
        page?.deliver(mapOf(
            "t" to "changeRefused",
            "reason" to words))
        if (dropFrom != null) {
            try { update { d -> d.entries.removeAll { it.jid >= dropFrom } } }
            catch (_: Exception) { cannotWrite(); return }
        }
        // With no batch in flight the reload starts now. Otherwise `batchSucceeded` starts it once
        // the outstanding batch is accepted.
        if (journal.outstanding == null) { reloadAfterRefusal(); return }
        _state.value = State.WaitingForBatch
        page?.deliver(mapOf<String, Any?>(
            "t" to "waiting",
            "text" to "Waiting to send an earlier edit before reloading this canvas."))
    }

    /** Drops forming batches, starts a new generation and reopens the page. */
    private fun reloadAfterRefusal() {
        _state.value = State.Reloading
        try {
            update {
                it.batches.removeAll { b -> b.state == DocsBatchRecord.State.forming }
                // The new generation keeps entries of the old one out of any batch formed after
                // the reload, because `formBatch` only joins entries of one generation.
                it.g++
            }
        } catch (_: Exception) { cannotWrite(); return }
        open()
    }

    /** The journal could not be written: go read-only and tell the page. */
    private fun cannotWrite() {
        DocsLog.code("journal_write_failed")
        _state.value = State.ReadOnly(
            "This phone cannot save edits right now. Free some space and open the canvas again.")
        page?.deliver(mapOf(
            "t" to "changeRefused",
            "reason" to "This phone cannot save edits right now. Free some space and open the canvas again."))
    }

    /** Notice to send with the next open. */
    private var pendingNotice = ""

    /** Starts the pump unless it is already running; a running pump goes round once more. */
    fun kick() {
        needsPump = true
        // With autoPump off, kick only marks that work is waiting; the caller must run `pump`
        // itself.
        // A launch on Main.immediate from the main thread runs through before it returns, so a job
        // already over counts as none.
        if (autoPump && pumpJob?.isActive != true) {
            pumpJob = sessionScope.launch {
                // A kick that arrives while `pump` runs sets `needsPump`, so the loop goes round
                // once more instead of starting a second job.
                while (needsPump) {
                    needsPump = false
                    pump()
                }
                pumpJob = null
            }
        }
    }

    /** Call when connectivity returns: retry now instead of out-sleeping the backoff ladder. */
    fun retryNow() {
        // A retry started here begins the backoff again at 1 s.
        retryDelay = 1.0
        retryJob?.cancel()
        kick()
    }

    suspend fun pump() {
        while (true) {
            val journal = journal
            val outstanding = journal.outstanding
            if (outstanding != null) {
                // Outstanding batches are posted before anything new is formed. `continue` moves
                // on to the next outstanding batch.
                if (!post(outstanding)) return  // the batch waits for a retry
                continue
            }
            // A forming batch means a merge request is out to the page; the pump resumes from
            // `batchAnswer`.
            if (journal.forming != null) return  // page hasn't answered the merge yet
            if (state.value != State.Editing || journal.entries.isEmpty()) return
            // Posts are at least batchIntervalMs apart.
            if (autoPump) {
                // For example, with lastPost = 1000, an interval of 250 and now = 1100, the pump
                // waits 150 ms and checks again.
                val wait = (lastPost + batchIntervalMs) - System.currentTimeMillis()
                if (wait > 0) { delay(wait); continue }
            }
            // Without a page, entries are posted one by one.
            if (page == null || stopped.value) {
                if (!formSingle()) return
                continue
            }
            formBatch()
            return
        }
    }

    /** Lets a session without a page keep posting its journal. */
    fun resumeInBackground() {
        // A session without a page that was left reloading resumes editing, so its journal can
        // still be posted.
        if (_state.value == State.Reloading && page == null) _state.value = State.Editing
        kick()
    }

    /** Makes the oldest journal entry a batch of its own, ready to post. */
    private fun formSingle(): Boolean {
        val entry = journal.entries.minByOrNull(DocsJournalEntry::jid) ?: return false
        try { update { d ->
            val r = DocsBatchRecord(d.nextBatch, entry.jid, entry.jid, entry.g, DocsBatchRecord.State.posted)
            r.merged = entry.u
            d.nextBatch++
            d.batches.add(r)
        }} catch (_: Exception) { cannotWrite(); return false }
        return true
    }

    private fun formBatch() {
        val entries = journal.entries.sortedBy(DocsJournalEntry::jid)
        val firstEntry = entries.firstOrNull() ?: return
        val g = firstEntry.g
        // A batch never mixes generations and holds at most `batchEntriesMax` entries. Entries
        // left over are taken by the next round of the pump.
        val batch = entries
            .takeWhile { it.g == g }
            .take(batchEntriesMax)
        val first = batch.firstOrNull()?.jid ?: return
        val last = batch.last().jid
        var form: DocsBatchRecord? = null
        try { update { d ->
            val r = DocsBatchRecord(d.nextBatch, first, last, g, DocsBatchRecord.State.forming)
            d.nextBatch++
            d.batches.add(r)
            form = r.copy()
        }} catch (_: Exception) { cannotWrite(); return }
        val r = form ?: return
        page?.deliver(batchRequest(r, batch))
    }

    private fun batchRequest(r: DocsBatchRecord, entries: List<DocsJournalEntry>)
        = mapOf(
            "t" to "batchReq",
            "batch" to r.batch,
            "jids" to listOf(r.first, r.last),
            "updates" to entries.map { ChatE2EE.b64(it.u) })

    private fun batchAnswer(batch: Long, merged: ByteArray) {
        val form = journal.forming
        // Answers for a batch that is no longer forming, or that arrive outside Editing, are
        // ignored.
        if (state.value != State.Editing || form == null || form.batch != batch) return
        // Only the entries this forming batch covers, in jid order; a split below shrinks
        // `form.last`, and the entries past it stay in the journal for a later batch.
        val entries = journal.entries.filter { it.jid in form.first..form.last }.sortedBy(DocsJournalEntry::jid)
        if (merged.size <= 47104) {
            try {
                // The merged bytes are checked against the batch's own generation, with 0 passed
                // where `change` passes `context.seenG`.
                ChatDocRules.checkDoc(cid, doc, device, form.g, merged, 0)
            } catch (e: Exception) {
                mergeFailed(form, (e as? YjsError)?.code ?: "malformed")
                return
            }
            try { update { d ->
                d.batches.firstOrNull { it.batch == batch }?.run {
                    state = DocsBatchRecord.State.posted
                    this.merged = merged
                }
            }} catch (_: Exception) { cannotWrite(); return }
            // The batch is now posted; the pump sends it.
            kick()
        } else if (entries.size <= 1) {
            mergeFailed(form, "too_large")
        } else {
            // Too large: ask the page to merge the first half only.
            val first = entries.take(entries.size / 2).last().jid
            val second = form.copy(last = first)
            try { update { d -> d.batches.firstOrNull { it.batch == batch }?.last = first } }
            catch (_: Exception) { cannotWrite(); return }
            page?.deliver(batchRequest(second, entries.take(entries.size / 2)))
        }
    }

    private fun mergeFailed(form: DocsBatchRecord, code: String) {
        try { update { d ->
            d.batches.removeAll { it.batch == form.batch }
        }} catch (_: Exception) { cannotWrite(); return }
        // Dropping from `form.first` removes this batch's entries and every later entry, because
        // they were made on top of the refused edit.
        localRefusal("This edit could not be saved, so the canvas was reloaded. Changes made after it were not kept.",
            "merge_$code", dropFrom = form.first)
    }

    private suspend fun post(rec: DocsBatchRecord): Boolean {
        // A batch without merged bytes cannot be posted and is dropped.
        val merged = rec.merged
        // A batch without merged bytes is dropped. Returning true lets the pump go on to the next
        // batch.
        if (merged == null) {
            try { update { d -> d.batches.removeAll { it.batch == rec.batch } } }
            catch (_: Exception) { }
            return true
        }
        val body = rec.body ?: run {
            val built = try { poster.prepare(merged, rec.g, journal.newType) }
                catch (e: Exception) { return settle(rec, poster.classify(e)) }
            // The prepared body is kept, so a retry posts the same bytes.
            try { update { d -> d.batches.firstOrNull { it.batch == rec.batch }?.body = built } }
            catch (_: Exception) { cannotWrite(); return false }
            built
        }
        // The journal may have changed while the body was prepared. Only the batch that is still
        // outstanding is sent; otherwise returning true makes the pump read the journal again.
        if (journal.outstanding?.batch != rec.batch) return true
        // Set before sending, so the pacing in `pump` counts from the start of this post.
        lastPost = System.currentTimeMillis()
        return settle(rec, poster.send(body))
    }

    private fun settle(rec: DocsBatchRecord, outcome: DocsPostOutcome): Boolean = when (outcome) {
        is DocsPostOutcome.Accepted -> { batchSucceeded(rec, outcome.mid, outcome.e, outcome.c); true }
        // A refusal drops the batch's entries and starts a new generation.
        is DocsPostOutcome.Refused -> { batchRefused(rec, outcome.text); true }
        is DocsPostOutcome.Temporary -> { _offline.value = true; scheduleRetry(); false }
        is DocsPostOutcome.Membership -> { dropJournal(outcome.text); journal.outstanding == null }
    }

    private fun scheduleRetry() {
        // With autoPump off no retry is scheduled; `retryNow` or a later kick resumes posting.
        if (!autoPump) return
        // The wait doubles after each temporary failure, capped at 30 s: 1, 2, 4, 8, 16, 30, 30
        // seconds.
        val wait = retryDelay; retryDelay = (retryDelay * 2).coerceAtMost(30.0)
        retryJob?.cancel()
        retryJob = sessionScope.launch {
            delay((wait * 1000).toLong())
            kick()
        }
    }

    /** Records the accepted batch, drops its entries and asks the page for a snapshot
     *  every 200 sent batches. */
    private fun batchSucceeded(rec: DocsBatchRecord, mid: String, e: Long, c: Long) {
        var sent = 0L
        try {
            update { d ->
                d.accepted.add(DocsAcceptedRow(
                    mid, rec.merged ?: ByteArray(0), e, c))
                d.entries.removeAll { it.jid in rec.first..rec.last }
                d.batches.firstOrNull { it.batch == rec.batch }?.run {
                    state = DocsBatchRecord.State.done
                    merged = null
                    body = null
                }
                // Every forming and posted record is kept, but only the last `keptBatchRecords`
                // done or refused ones.
                d.batches = trimmed(d.batches)
                d.newType = null
                d.sent++
                sent = d.sent
            }
        } catch (_: Exception) { cannotWrite(); return }
        _offline.value = false
        retryDelay = 1.0
        delivered.add(mid)
        // A refusal that was waiting for this batch now reloads the page.
        if (state.value == State.WaitingForBatch) { reloadAfterRefusal(); return }
        // A snapshot is requested on every 200th accepted batch (sent = 200, 400, ...), and only
        // when no local entries remain and the session is editing.
        if (sent % 200 == 0L && journal.entries.isEmpty() && state.value == State.Editing) {
            page?.deliver(mapOf<String, Any?>("t" to "snapReq"))
        }
    }

    private fun batchRefused(rec: DocsBatchRecord, reason: String) {
        try { update { d ->
            d.entries.removeAll { it.jid >= rec.first }
            d.batches.firstOrNull { it.batch == rec.batch }?.run {
                state = DocsBatchRecord.State.refused
                merged = null
                body = null
            }
            // A merge request that is still open belongs to the old page, so its record goes too.
            d.batches.removeAll { it.state == DocsBatchRecord.State.forming }
            d.batches = trimmed(d.batches)
            d.g++
        }} catch (_: Exception) { cannotWrite(); return }
        DocsLog.code("batch_refused")
        _state.value = State.Reloading
        page?.deliver(mapOf<String, Any?>(
            "t" to "batchRefused",
            "batch" to rec.batch,
            "reason" to reason))
        pendingNotice = "This edit was not accepted, so the canvas was reloaded. Changes made after it were not kept."
        open()
    }

    /** The post was refused for membership: drop the unsent journal entries and batches,
     *  go read-only with `sentence` and reopen. */
    private fun dropJournal(sentence: String) {
        try { update { d ->
            d.entries.clear()
            // Done and refused records stay; only unsent work is dropped.
            d.batches.removeAll { it.state == DocsBatchRecord.State.forming || it.state == DocsBatchRecord.State.posted }
        }} catch (_: Exception) { cannotWrite(); return }
        DocsLog.code("journal_dropped")
        _state.value = State.ReadOnly(sentence)
        page?.deliver(mapOf<String, Any?>("t" to "changeRefused", "reason" to sentence))
        open()   // reopens the page read-only
    }

    private fun snapshot(update: ByteArray, stateVector: ByteArray) {
        val journal = journal
        // A snapshot is taken only when nothing local is pending, forming or in flight.
        if (state.value != State.Editing || !journal.entries.isEmpty() || journal.outstanding != null ||
            journal.forming != null) return  // not quiescent
        val seen = context.accepted.mapTo(mutableSetOf(), ChatDocAccepted::mid)
        val continuation = journal.accepted.filterNot { it.mid in seen }
        // The snapshot's state vector must match the base and every accepted update;
        // updates that do not decode are left out.
        val decoded = ArrayList<YUpdate>()
        context.base?.let { base ->
            runCatching { YUpdate.decode(base) }.getOrNull()?.let { decoded.add(it) }
        }
        for (bytes in context.accepted.map { it.u } + continuation.map { it.u }) {
            runCatching { YUpdate.decode(bytes) }.getOrNull()?.let { decoded.add(it) }
        }
        // A mismatching snapshot is logged and not sent.
        if (!ChatDocRules.snapshotSVMatches(stateVector, decoded)) {
            DocsLog.code("snapshot_sv_mismatch"); return
        }
        // The snapshot covers the base, the listed accepted rows, and this device's accepted rows
        // that the context does not list yet, keyed by this device.
        val upto = ChatDocBuild.uptoOf(context.baseUpto, context.accepted.map(ChatDocAccepted::key) + continuation.map { ChatDocRowKey(device, it.e, it.c) })
        val poster = poster
        sessionScope.launch {
            poster.postSnapshot(
                update, stateVector, upto)
        }
    }

    private var delivered: MutableSet<String> = HashSet()
    private var checked: MutableSet<String> = HashSet()

    /** Asks the page to check each snapshot that has no verdict and was not sent yet. */
    private fun sendChecks() {
        if (page == null) return
        for (proof in context.checks) {
            // Skipped when a verdict is stored, the check was already asked in this open, or the
            // mid is empty.
            if (journal.verdicts[proof.mid] != null || proof.mid in checked || proof.mid.isEmpty()) continue
            checked.add(proof.mid)
            page?.deliver(mapOf(
                "t" to "check", "snap" to proof.mid, "base" to "",
                "updates" to proof.updates.map { ChatE2EE.b64(it) },
                "u" to ChatE2EE.b64(proof.u)))
        }
    }

    private fun verdict(snap: String, ok: Boolean) {
        val proof = context.checks.firstOrNull { it.mid == snap } ?: return
        // A failed write is ignored; the mismatch is still shown for this session.
        try { update { d -> d.verdicts[snap] = ok } } catch (_: Exception) { }
        // Each sender is listed once.
        if (!ok && proof.from !in mismatchFrom.value) {
            _mismatchFrom.value = mismatchFrom.value + proof.from
        }
    }

    companion object {
        const val batchEntriesMax = 500   // most journal entries in one batch
        const val keptBatchRecords = 20
        private fun trimmed(list: List<DocsBatchRecord>): MutableList<DocsBatchRecord> {
            val live = list.filter { it.state == DocsBatchRecord.State.forming || it.state == DocsBatchRecord.State.posted }
            val kept = list.filter { it.state == DocsBatchRecord.State.done || it.state == DocsBatchRecord.State.refused }
                .takeLast(keptBatchRecords)
            return (live + kept).sortedBy { it.batch }.toMutableList()
        }
    }

    // Time of the last awareness post.
    private var awareAt = 0L
    private fun aware(a: ByteArray, h: ByteArray) {
        val now = System.currentTimeMillis()
        // At most one awareness post every 500 ms.
        if (state.value != State.Editing || now - awareAt < 500) return
        awareAt = now
        // The stamp is never below 1.
        val stamp = maxOf(1L, now)
        val poster = poster
        sessionScope.launch {
            poster.postAware(
                a, h, stamp)
        }
    }

    /** What the session lets the page do. */
    sealed class State {
        /** Initial state, and while the page reloads. */
        object Reloading : State()
        /** The page may edit; changes go into the journal. */
        object Editing : State()
        /** A refusal waits for the outstanding batch to settle before reloading. */
        object WaitingForBatch : State()
        /** Edits are not taken; `words` says why. */
        data class ReadOnly(val words: String) : State()
        /** A local change was refused; the reload has not started yet. */
        object Refusing : State()
    }
}
