package com.selbelor.meet.chat

import com.selbelor.meet.chate2ee.CJSON
import com.selbelor.meet.chate2ee.ChatAppPayload
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.ChatE2EEMark
import com.selbelor.meet.chate2ee.ChatE2EEPolicy
import com.selbelor.meet.chate2ee.ChatFileDescriptor
import com.selbelor.meet.chate2ee.ChatKind
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatFile
import com.selbelor.meet.core.ChatLinkPreview
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.core.ChatPin
import com.selbelor.meet.core.ChatPoll
import com.selbelor.meet.core.ChatPollOption
import com.selbelor.meet.core.ChatReplyRef
import com.selbelor.meet.core.ChatSearchHit
import com.selbelor.meet.core.MeetError

// Seal/verify wiring between the chat store and the e2ee engine.

/** Attach the e2ee engine, check this device's revocation, publish its key bundle and fetch
 *  key wraps, then re-open messages that were waiting on a key and sweep out expired ones. */
internal suspend fun ChatStore.refreshE2EE() {
    val model = model
    if (ChatDemo.active || model == null) return
    if (!e2ee.ready) e2ee.attach(model)
    // Attaching can fail, so readiness is checked again before going on.
    if (!e2ee.ready) return
    e2ee.checkOwnRevocation()
    // The revocation check can leave the engine not ready, so this check must stay between it and
    // publishing the bundle.
    if (!e2ee.ready) return
    e2ee.ensureBundle()
    e2ee.fetchWraps()
    reopenWaiting()
    // The organization's retention: expired sealed items erased, old chat keys pruned.
    e2ee.sweep()
}

/** Re-decode messages that were waiting on a key; those that open are updated in place or
 *  inserted. */
internal fun ChatStore.reopenWaiting() {
    for ((_, pending) in e2ee.waiting) {
        val (key, d) = pending
        val msg = decode(d, key, live = false)
        // Messages that still cannot be opened are skipped and change nothing in the store.
        if (msg.e2ee == ChatE2EEMark.waiting) continue
        if (message(key, msg.id) != null) update(key, msg.id) { it.assign(msg) }
        else insert(msg, key)
    }
}

/**
 * Every field except `id` is copied, so the target keeps its identity while taking the re-opened
 * contents.
 */
internal fun ChatMessage.assign(o: ChatMessage) {
    from = o.from; fromName = o.fromName; fromOrg = o.fromOrg
    to = o.to; channel = o.channel; text = o.text; ts = o.ts
    reactions = o.reactions; replyTo = o.replyTo; mentions = o.mentions
    thread = o.thread; replies = o.replies; lastReply = o.lastReply
    repliers = o.repliers; replierNames = o.replierNames
    alsoChannel = o.alsoChannel; edited = o.edited; deleted = o.deleted
    pinned = o.pinned; preview = o.preview; files = o.files
    poll = o.poll; forwarded = o.forwarded; src = o.src
    bridged = o.bridged; pending = o.pending; failed = o.failed
    e2ee = o.e2ee; notSentTo = o.notSentTo; missingBefore = o.missingBefore
    workflow = o.workflow; usedBy = o.usedBy; imported = o.imported
}

// ── decoding ------------------------------------------------------------------------------

/** Decode one inbound record. A record without a sealed body is marked when its route is
 *  encrypted, and blanked when unverified; a sealed record is opened and, when it is a verified
 *  post, filled from its payload and folded with its events. */
internal fun ChatStore.decode(d: Map<String, Any?>, key: ChatConvKey, live: Boolean): ChatMessage {
    val msg = ChatMessage(d)
    if (ChatDemo.active || !e2ee.ready) return msg
    val channel = if (key.scope == ChatConvKey.Scope.channel) channels[key.target] else null
    val sealedJSON = d["enc"]
    if (sealedJSON == null) {
        // No sealed body: only an encrypted route marks it.
        if (!e2ee.isEncrypted(key, channel)) return msg
        msg.e2ee = e2ee.plaintextMark(key, msg.ts)
        if (msg.e2ee == ChatE2EEMark.unverified) ChatStore.blank(msg)
        return msg
    }
    // `reply_to` arrives either as a bare id string or as a reference object; an absent value
    // becomes "".
    val replyTo = (d["reply_to"] as? String)
        ?: ChatReplyRef.from(d["reply_to"])?.id ?: ""
    val opened = e2ee.open(d, key, msg.from, msg.id, live, msg.thread ?: "", replyTo, msg.alsoChannel)
    // Relay-supplied content is cleared before opening, so a message that fails to verify shows
    // none of the plaintext fields sent alongside the sealed body.
    ChatStore.blank(msg)
    msg.e2ee = opened.mark
    msg.missingBefore = opened.missingBefore
    val env = opened.env ?: return msg
    val payload = opened.payload
    // Only a verified post with a payload is filled in; every other mark leaves the blanked
    // message.
    if (opened.mark != ChatE2EEMark.verified || payload == null) return msg
    when (env.k) {
        ChatKind.post -> {
            // The envelope's sequence is in milliseconds: 1500 becomes ts 1.5.
            msg.ts = env.s / 1000.0
            msg.text = payload["t"]?.text ?: ""
            msg.mentions = payload["m"]?.list?.mapNotNull { it.text } ?: emptyList()
            msg.workflow = payload["wfs"]?.let { ChatAppPayload.WorkflowStatus.from(it) }
            msg.usedBy = payload["used_by"]?.text
            payload["cmd"]?.let { ChatAppPayload.Command.from(it) }?.let {
                // A sealed command replaces the text: name "poll" with args "a b" gives "/poll a
                // b"; empty args give "/poll".
                msg.text = "/" + it.name + (if (it.args.isEmpty()) "" else " " + it.args)
            }
            payload["p"]?.let { msg.preview = ChatLinkPreview.from(ChatStore.plain(it)) }
            msg.forwarded = ChatForwardRef.sealed(payload["fw"])
            // A descriptor that fails to parse, or a file record that does not build, is dropped
            // instead of failing the whole message.
            msg.files = (payload["f"]?.list ?: emptyList()).mapNotNull { f ->
                val fd = runCatching { ChatFileDescriptor.from(f) }.getOrNull() ?: return@mapNotNull null
                ChatFile.from(mapOf(
                    "id" to fd.id, "name" to fd.name, "size" to fd.size, "type" to fd.mime,
                    "sha256" to fd.sha256, "from" to msg.from, "from_name" to msg.fromName, "ts" to msg.ts))
                    ?.also { it.clip = fd.clip }
            }
            // Quote the parent only when it is itself a verified message.
            if (env.q.isNotEmpty()) {
                // An unknown or unverified parent still keeps its id, but with no author and a
                // placeholder text.
                msg.replyTo = message(key, env.q)
                    ?.takeIf { it.e2ee == ChatE2EEMark.verified }
                    ?.let { ChatReplyRef(it.id, it.fromName, it.text.take140()) }
                    ?: ChatReplyRef(env.q, "", "Quoted message not available")
            }
            payload["poll"]?.let { q ->
                val opts = (q["options"]?.list ?: emptyList()).map {
                    // Counts start at zero; the real tallies come from the vote events in the
                    // fold.
                    mapOf("id" to (it["id"]?.text ?: ""), "text" to (it["text"]?.text ?: ""), "votes" to 0L)
                }
                // The poll takes the message id as its id, and `mine` starts empty until a vote
                // event from this user sets it.
                msg.poll = ChatPoll.from(mapOf(
                    "id" to msg.id, "question" to (q["question"]?.text ?: ""),
                    "multiple" to (q["multiple"]?.boolean ?: false), "anonymous" to false,
                    "by" to msg.from, "mine" to emptyList<Any>(), "options" to opts))
            }
            // Remember the relay's plaintext event shells, then run the fold once.
            val events = (d["events"] as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()
            // This replaces any earlier list for the message, so later live events append to the
            // relay's set.
            glue.localEvents[msg.id] = events
            applyEvents(events, msg, key)
        }
        else -> {}
    }
    return msg
}

/** The first 140 code points of this string. */
internal fun String.take140(): String =
    if (codePointCount(0, length) <= 140) this else substring(0, offsetByCodePoints(0, 140))

// ── events --------------------------------------------------------------------------------

/** Fold a live sealed event into its target message. Returns false when the event carries no
 *  sealed shell. An event given only by id is rebuilt from the record's own fields. */
internal fun ChatStore.applyRemoteEvent(e: Map<String, Any?>, key: ChatConvKey): Boolean {
    // A record without a string id is reported as handled and changes nothing.
    val id = e["id"] as? String ?: return true
    // `event` is either a full shell map or just the sealed event id; in the second case the shell
    // is rebuilt from this record's own fields.
    val shell = (e["event"] as? Map<String, Any?>) ?: emptyMap()
    val eventID = e["event"] as? String
    val fields =
        if (shell.isEmpty() && eventID != null && e["enc"] != null)
            mapOf("id" to eventID, "from" to (e["from"] ?: ""), "ts" to (e["ts"] ?: 0), "rts" to (e["rts"] ?: 0), "enc" to e["enc"])
        else shell
    val shellID = fields["id"] as? String
    if (fields["enc"] == null || shellID == null) return false
    val existing = glue.localEvents[id] ?: emptyList()
    // A shell whose id is already recorded is ignored, so a re-delivered event is never counted
    // twice in reactions or votes.
    if (existing.any { (it["id"] as? String) == shellID }) return true
    val events = existing + listOf(fields)
    glue.localEvents[id] = events
    // The fold is re-run over the full list, since it recomputes reactions and votes from scratch.
    update(key, id) { m -> applyEvents(events, m, key) }
    return true
}

/** Fold a message's event shells over it, applied in sequence order. */
internal fun ChatStore.applyEvents(events: List<Map<String, Any?>>, m: ChatMessage, key: ChatConvKey) {
    if (events.isEmpty()) return
    // DM recipients are this user and the peer; channel recipients come from the membership log,
    // or none when no log state is known.
    val recipients = if (key.scope == ChatConvKey.Scope.dm) setOf(me, key.target)
        else e2ee.logState(key)?.members ?: emptySet()
    val admins = if (key.scope == ChatConvKey.Scope.dm) emptySet() else e2ee.logState(key)?.admins ?: emptySet()
    // Working on a copy means setting `mine` and `closed` during the fold leaves the previous poll
    // object unchanged.
    m.poll = m.poll?.copy()
    val out = e2ee.fold(events, key, m.id, m.from, recipients, admins)
    // Reactions and vote counts are rebuilt from empty on every fold, which is why callers pass
    // the whole event list each time rather than only the new event.
    val reactions = mutableMapOf<String, MutableList<String>>()
    val votes = mutableMapOf<String, Long>()
    // Events are applied in ascending sequence `s`, so with two edits the later one's text wins
    // whatever order the relay delivered them in.
    for (ev in out.sortedBy { it.s }) when (ev.kind) {
        ChatKind.delete -> m.deleted = ev.s.toDouble() / 1000
        ChatKind.edit -> {
            // Sequence-ordered, last wins; `ts` stays as posted.
            m.text = ev.payload["t"]?.text ?: m.text
            m.mentions = ev.payload["m"]?.list?.mapNotNull { it.text } ?: m.mentions
            m.edited = ev.s.toDouble() / 1000
        }
        ChatKind.react -> {
            val emoji = ev.payload["emoji"]?.text ?: continue
            if (ev.payload["on"]?.boolean == true) reactions.getOrPut(emoji) { mutableListOf() }.add(ev.principal)
        }
        ChatKind.pin -> m.pinned =
            if (ev.payload["on"]?.boolean == true) ChatPin(ev.principal, ev.s.toDouble() / 1000) else null
        ChatKind.vote -> {
            val opts = ev.payload["options"]?.list?.mapNotNull { it.text } ?: emptyList()
            // Each vote event adds one to every option id it lists.
            for (o in opts) votes[o] = (votes[o] ?: 0L) + 1
            // Only this user's own vote sets `mine`.
            if (ev.principal == me) m.poll?.mine = opts
        }
        ChatKind.close -> m.poll?.closed = ev.s.toDouble() / 1000
        else -> {}  // post, doc, docsnap, docaware, wf, ai: nothing to fold here
    }
    m.reactions = reactions
    // Options with no votes get 0, and a missing `mine` becomes empty.
    m.poll = m.poll?.let { p ->
        p.copy(options = p.options.map { ChatPollOption(it.id, it.text, votes[it.id] ?: 0L) }, mine = p.mine ?: emptyList())
    }
    // A deleted message is shown blanked and marked verified whatever mark it had before.
    if (m.deleted != null) { ChatStore.blank(m); m.e2ee = ChatE2EEMark.verified }
}

/**
 * Clears content only; id, author and timestamps stay.
 */
internal fun ChatStore.Companion.blank(m: ChatMessage) {
    m.text = ""; m.preview = null; m.files = emptyList(); m.poll = null
    m.forwarded = null; m.mentions = emptyList(); m.reactions = emptyMap(); m.pinned = null
}

/**
 * Object keys are decoded from bytes as UTF-8, and a string with no text becomes "".
 */
internal fun ChatStore.Companion.plain(v: CJSON): Any = when (v) {
    is CJSON.Obj -> v.members.associate { it.key.decodeToString() to plain(it.value) }
    is CJSON.Arr -> v.items.map { plain(it) }
    is CJSON.Str -> v.text ?: ""
    is CJSON.Num -> v.value
    is CJSON.Bool -> v.value
}

// ── seal paths ----------------------------------------------------------------------------

/** Seal gate: true = seal, false = send as plaintext. Throws when the route is encrypted but the
 *  engine is not ready, and when policy requires encryption on a plaintext route. */
internal fun ChatStore.mustEncrypt(key: ChatConvKey): Boolean {
    // Demo mode always sends plaintext.
    if (ChatDemo.active) return false
    val channel = if (key.scope == ChatConvKey.Scope.channel) channels[key.target] else null
    if (e2ee.isEncrypted(key, channel)) {
        // An encrypted route never falls back to plaintext; it fails instead.
        if (!e2ee.ready) throw MeetError.Message("This message could not be verified")
        return true
    }
    // The policy only affects routes that are not encrypted.
    if (ChatE2EEPolicy.required)
        throw MeetError.Message("Your organization does not allow sending in conversations that are not end-to-end encrypted")
    return false
}

/** The sealed body of a post: text `t`, mentions `m`, and the optional preview, files, forward
 *  and poll. */
internal fun ChatStore.Companion.postPayload(
    text: String,
    mentions: List<String>,
    preview: ChatLinkPreview?,
    files: List<ChatFileDescriptor> = emptyList(),
    poll: ChatSealedPoll? = null,
    forwarded: ChatForwardRef? = null,
): CJSON {
    // Mentions are byte-sorted so the same set always seals to the same bytes.
    val o = mutableMapOf<String, CJSON>("t" to CJSON.str(text), "m" to CJSON.array(ChatE2EE.byteSorted(mentions).map { CJSON.str(it) }))
    preview?.let {
        o["p"] = CJSON.obj(
            "url" to CJSON.str(it.url), "title" to CJSON.str(it.title),
            "description" to CJSON.str(it.description), "site" to CJSON.str(it.site))
    }
    // `f` is omitted when there are no files; decoding reads an absent `f` as an empty list.
    if (files.isNotEmpty()) o["f"] = CJSON.array(files.map { it.json })
    forwarded?.let { o["fw"] = it.sealed }
    poll?.let {
        o["poll"] = CJSON.obj(
            "question" to CJSON.str(it.question), "multiple" to CJSON.bool(it.multiple),
            "options" to CJSON.array(it.options.map { (oid, t) -> CJSON.obj("id" to CJSON.str(oid), "text" to CJSON.str(t)) }))
    }
    return CJSON.obj(o)
}

/** Seal one post and send it on the channel or DM route. The reply target and thread are sealed
 *  with it; the returned record keeps the sealed id and material even when the relay leaves them
 *  out. */
internal suspend fun ChatStore.sendSealed(
    payload: CJSON, key: ChatConvKey, replyTo: String?, thread: String?,
    alsoChannel: Boolean, files: List<String> = emptyList(),
): Map<String, Any?> {
    val (c, sess) = relay()
    val channel = if (key.scope == ChatConvKey.Scope.channel) channels[key.target] else null
    // Posting to the channel as well only applies to a thread reply.
    val toChannel = alsoChannel && thread != null
    val sealed = e2ee.seal(
        ChatKind.post, payload, key, channel = channel,
        thread = thread ?: "", replyTo = replyTo ?: "", also = toChannel)
    val body = linkedMapOf<String, Any>("session" to sess, "id" to sealed.mid, "enc" to sealed.enc)
    replyTo?.let { body["reply_to"] = it }
    thread?.let { body["thread"] = it }
    if (toChannel) body["also_channel"] = true
    if (files.isNotEmpty()) body["files"] = files
    val url: String
    if (key.scope != ChatConvKey.Scope.dm) { body["channel"] = key.target; url = "/v1/channels/post" }
    else { body["to"] = key.target; url = "/v1/dm" }
    val created = c.post(url, body).toMutableMap()
    // Fill in the sealed material and id when the relay's response leaves them out.
    if (created["enc"] == null) created["enc"] = sealed.enc
    if (created["id"] == null) created["id"] = sealed.mid
    return created
}

/** Seal one event on a message, send it, and fold it into the local copy. */
internal suspend fun ChatStore.sendEvent(kind: ChatKind, payload: CJSON, target: ChatMessage, key: ChatConvKey) {
    val (c, sess) = relay()
    val channel = if (key.scope == ChatConvKey.Scope.channel) channels[key.target] else null
    val sealed = e2ee.seal(kind, payload, key, channel = channel, ref = target.id)
    val body = LinkedHashMap<String, Any>(key.fields)
    body["session"] = sess
    // `id` names the target message and `event` the sealed event id, the same shape the live event
    // path rebuilds from.
    body["id"] = target.id
    body["event"] = sealed.mid
    body["enc"] = sealed.enc
    val url = when (kind) {
        ChatKind.delete -> "/v1/chat/delete"
        ChatKind.edit -> "/v1/chat/edit"
        else -> "/v1/chat/event"
    }
    c.post(url, body)
    // Fold the local shell now so the author's own edit, vote or pin shows immediately.
    val shell = mapOf<String, Any?>(
        "id" to sealed.mid, "from" to me, "ts" to chatNow(), "enc" to sealed.enc)
    update(key, target.id) { m ->
        val evs = (glue.localEvents[m.id] ?: emptyList()) + listOf(shell)
        glue.localEvents[m.id] = evs
        applyEvents(evs, m, key)
    }
    // A deleted message's saved entries and reminders no longer resolve, so drop them locally.
    if (kind == ChatKind.delete) {
        saved = saved.filter { it.message != target.id }
        // `laterChanged` runs only when a reminder was actually removed.
        if (reminders.any { it.message == target.id }) {
            reminders = reminders.filter { it.message != target.id }
            laterChanged()
        }
    }
}

/** Seal a poll operation: `create` posts a sealed poll, `vote` and `close` send sealed events on
 *  it; any other operation returns an empty map. */
internal suspend fun ChatStore.pollSealed(
    key: ChatConvKey, op: String, body: Map<String, Any?>,
): Map<String, Any?> {
    return when (op) {
        "vote", "close" -> {
            val id = body["id"] as? String
            val m = id?.let { message(key, it) }
            // An unknown poll message is refused instead of sending an event for it.
            if (id == null || m == null) throw MeetError.Message("This message could not be verified")
            val kind = if (op == "vote") ChatKind.vote else ChatKind.close
            // `n` is this device's per-kind, per-target counter from `nextN`.
            val payload = mutableMapOf<String, CJSON>("n" to CJSON.int(nextN(kind, id)))
            if (kind == ChatKind.vote) {
                val opts = (body["choices"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                payload["options"] = CJSON.array(opts.map { CJSON.str(it) })
            }
            sendEvent(kind, CJSON.obj(payload), m, key)
            emptyMap<String, Any?>()
        }
        "create" -> {
            val opts = (body["options"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
            // Option ids are 1-based strings: ["A", "B"] gives ("1", "A"), ("2", "B").
            val options = opts.mapIndexed { i, t -> (i + 1).toString() to t }
            val question = body["question"] as? String ?: ""
            val multiple = body["multiple"] as? Boolean ?: false
            // A poll is sealed as a post with empty text and no mentions.
            val payload = ChatStore.postPayload("", emptyList(), null, emptyList(),
                ChatSealedPoll(question, options, multiple), null)
            val created = sendSealed(payload, key, null, null, false)
            // Decoded as live and inserted at once, so the author sees the poll without waiting
            // for the relay.
            insert(decode(created, key, live = true), key)
            mapOf("e2ee_shown" to true)
        }
        else -> emptyMap()
    }
}

/** Next counter for this device's events of one kind on one target, seeded from the clock in
 *  milliseconds. */
internal fun ChatStore.nextN(kind: ChatKind, target: String): Long {
    val k = "${kind.rawValue}|$target"
    // The first call seeds from the clock in milliseconds: chatNow() = 12.5 gives 12501. After
    // that it rises by one each call for the same kind and target.
    val n = (glue.eventCounters[k] ?: (chatNow() * 1000).toLong()) + 1
    glue.eventCounters[k] = n
    return n
}

/** The signed membership-log entry for a change to an encrypted channel's members. Returns null
 *  in demo mode, for an unknown channel, and for a channel that is not encrypted. */
internal suspend fun ChatStore.membershipEntry(channelID: String, op: String, who: List<String>): Map<String, Any?>? {
    if (ChatDemo.active) return null
    // A channel not joined yet is looked up in the browse list.
    val ch = channels[channelID] ?: browse.firstOrNull { it.id == channelID } ?: return null
    if (!e2ee.isEncrypted(ChatConvKey.channel(channelID), ch)) return null
    // The engine is prepared for the channel before the entry is signed.
    e2ee.prepare(ch)
    return e2ee.logEntry(ch, op, who)
}

// ── local search --------------------------------------------------------------------------

/** Client-local search over decrypted sealed messages, shaped as [ChatSearchHit]s. */
internal fun ChatStore.localHits(q: String): List<ChatSearchHit> =
    e2ee.search(q).mapNotNull { hit ->
        val key = e2ee.keyFor(hit.cid) ?: return@mapNotNull null
        val record = buildMap<String, Any?> {
            put("id", hit.mid); put("from_name", displayName(hit.from))
            put("ts", hit.ts); put("excerpt", hit.excerpt)
            // DM hits carry the peer as `with`; channel hits carry the scope and channel id.
            if (key.scope == ChatConvKey.Scope.dm) put("with", key.target)
            else { put("scope", "channel"); put("channel", key.target) }
        }
        ChatSearchHit.from(record)
    }
