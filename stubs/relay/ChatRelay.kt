package stubs.relay

import stubs.Pki

/*
 * Stand-in for the organization's relay (test sources only): the endpoints for chat: DMs, channels, history, edits, reactions, files, emoji, prefs, meetings, polls.
 *
 * Messages are kept as the records the app reads (id, from, from_name, to or channel, text, ts, mentions, reply_to,
 * thread, also_channel, reactions, pinned, edited, deleted, files, poll, fwd) and, for a sealed post, its `enc` and the
 * sealed event shells (`events`) as they came: the relay never opens them. Each change is queued for the other side's
 * inbox as the chat store reads it: `message`, `update`, `reaction`, `event`, `read`, `channel`, `status`, `meeting`.
 * File bytes come in raw chunks (/v1/files/chunk) and go out in raw slices (/v1/files/get); the organization's custom
 * emoji ([addEmoji]) are listed as a JSON array and served by hash, both as raw answers.
 */
internal class ChatRelay(private val relay: StandInRelay) : RelayPart {
    private class Conv(val dm: Boolean, val target: String) { val msgs = ArrayList<MutableMap<String, Any?>>() }
    private class Upload(val id: String, val owner: String, val body: Map<String, Any?>) { val bytes = java.io.ByteArrayOutputStream() }
    private class Emoji(val name: String, val hash: String, val by: String, val ts: Double, val image: ByteArray)

    private val lock = Any()
    private val dms = HashMap<String, Conv>()
    private val channels = LinkedHashMap<String, MutableMap<String, Any?>>()
    private val channelConvs = HashMap<String, Conv>()
    /** Read marks: "<principal>|<conversation id from their side>" → ts. */
    private val reads = HashMap<String, Double>()
    private val prefs = HashMap<String, MutableMap<String, Any?>>()
    private val statuses = HashMap<String, Map<String, Any?>>()
    private val meetings = LinkedHashMap<String, MutableMap<String, Any?>>()
    private val uploads = HashMap<String, Upload>()
    private val files = LinkedHashMap<String, Map<String, Any?>>()
    private val fileBytes = HashMap<String, ByteArray>()
    private val emoji = LinkedHashMap<String, Emoji>()
    /** The organization's verdict on its DMs, in the DM list: end-to-end encrypted (sealed) or not. */
    @Volatile var sealedDMs = false
    /** Everyone who has called a chat route, for the events everyone hears (statuses). */
    private val seen = HashSet<String>()

    override fun answer(call: RelayCall): Map<String, Any?>? = synchronized(lock) {
        seen += call.principal
        val b = call.body; val q = call.query
        when (call.route) {
            "POST /v1/dm" -> post(call, dmConv(call.principal, str(b, "to")), b)
            "GET /v1/dm/history" -> history(dmConv(call.principal, q["with"] ?: ""), q)
            "GET /v1/dm/list" -> dmList(call.principal)
            "POST /v1/channels/post" -> post(call, channelConv(call.principal, (b["channel"] ?: b["id"]) as? String), b)
            "GET /v1/channels/history" -> history(channelConv(call.principal, q["id"]), q)
            "GET /v1/channels" -> channelList(call.principal)
            "POST /v1/channels/create" -> createChannel(call.principal, b)
            "POST /v1/channels/update" -> changeChannel(call.principal, b) { ch ->
                (b["name"] as? String)?.let { ch["name"] = it }; (b["topic"] as? String)?.let { ch["topic"] = it }
            }
            "POST /v1/channels/join" -> changeChannel(call.principal, b, member = false) { ch ->
                if (ch["kind"] != "public") relay.refuse(403, "This channel is private."); ch["members"] = members(ch) + call.principal
            }
            // People added or removed ("add", "remove"); a co-owner made or unmade ("admin", "unadmin") is the member log's,
            // and the members hear of the channel all the same.
            "POST /v1/channels/members" -> changeChannel(call.principal, b) { ch ->
                ch["members"] = (members(ch) + strings(b["add"])).distinct() - strings(b["remove"]).toSet()
            }
            // A leave in an encrypted channel's log has taken the caller out already.
            "POST /v1/channels/leave" -> changeChannel(call.principal, b, member = false) { ch -> ch["members"] = members(ch) - call.principal }
            "POST /v1/channels/archive" -> changeChannel(call.principal, b) { ch -> ch["archived"] = now() }
            "POST /v1/chat/edit", "POST /v1/chat/delete", "POST /v1/chat/react", "POST /v1/chat/pin", "POST /v1/chat/event" ->
                change(call, call.path.substringAfterLast('/'))
            "POST /v1/chat/read" -> read(call)
            "GET /v1/chat/search" -> search(call.principal, q["q"].orEmpty())
            "GET /v1/status" -> mapOf("statuses" to statuses.toMap())
            "POST /v1/status" -> setStatus(call.principal, b)
            "GET /v1/prefs" -> prefsOf(call.principal)
            "POST /v1/prefs" -> setPrefs(call.principal, b)
            "GET /v1/meetings" -> listMeetings(call.principal, q)
            "POST /v1/meetings" -> createMeeting(call.principal, b)
            "POST /v1/meetings/rsvp" -> changeMeeting(call.principal, b, "rsvp") { m ->
                val r = str(b, "response")
                m["attendees"] = attendees(m).map { if (it["principal"] == call.principal) it + ("response" to r) else it }
            }
            "POST /v1/meetings/cancel" -> changeMeeting(call.principal, b, "cancel") { m ->
                if (organizer(m) != call.principal) relay.refuse(403, "Only the organizer can cancel this meeting.")
                m["canceled"] = now()
            }
            "POST /v1/files/start" -> startUpload(call)
            "POST /v1/files/chunk" -> {
                val u = uploads[q["upload"]]?.takeIf { it.owner == call.principal } ?: relay.refuse(404, "No such upload.")
                if (q["offset"]?.toLongOrNull() != u.bytes.size().toLong()) relay.refuse(409, "The chunk is not at the upload's end.")
                u.bytes.write(call.raw); mapOf("ok" to true)
            }
            "POST /v1/files/finish" -> finishUpload(call)
            "GET /v1/files/get" -> {
                val f = files[q["id"]]?.takeIf { canSee(call.principal, it) } ?: relay.refuse(404, "No such file.")
                val all = fileBytes[f["id"]]!!
                val from = (q["offset"]?.toLongOrNull() ?: 0L).coerceIn(0L, all.size.toLong()).toInt()
                val length = q["length"]?.toLongOrNull() ?: all.size.toLong()
                mapOf(StandInRelay.RAW_BODY to all.copyOfRange(from, minOf(all.size.toLong(), from + length).toInt()))
            }
            "GET /v1/emoji" -> mapOf(StandInRelay.RAW_BODY to JsonText.text(emoji.values.map {
                mapOf("name" to it.name, "hash" to it.hash, "org" to mapOf("id" to relay.organization, "label" to relay.organization),
                    "by" to it.by, "ts" to it.ts)
            }).toByteArray())
            "GET /v1/emoji/file" -> mapOf(StandInRelay.RAW_BODY to (emoji.values.firstOrNull { it.hash == q["hash"] }?.image
                ?: relay.refuse(404, "No such emoji.")))
            "GET /v1/files/list" -> mapOf("files" to files.values.filter {
                if (q["scope"] == "dm") it["scope"] == "dm" && setOf(it["from"], it["with"]) == setOf(call.principal, q["with"])
                else it["channel"] == q["channel"] && call.principal in members(channels[q["channel"]] ?: emptyMap())
            })
            "POST /v1/files/delete" -> deleteFile(call)
            // A room's poll (scope "room") is the call part's.
            "POST /v1/poll/create" -> if (b["scope"] == "room") null else createPoll(call)
            "POST /v1/poll/vote", "POST /v1/poll/close" -> if (b["scope"] == "room") null else changePoll(call, call.path.substringAfterLast('/'))
            else -> null
        }
    }

    // ── conversations ────────────────────────────────────────────────────────────────────

    private fun now() = System.currentTimeMillis() / 1000.0
    private fun str(m: Map<String, Any?>, k: String): String = (m[k] as? String)?.trim()?.ifEmpty { null } ?: relay.refuse(400, "$k is missing.")
    private fun strings(v: Any?): List<String> = (v as? List<*>).orEmpty().filterIsInstance<String>()
    private fun members(ch: Map<String, Any?>): List<String> = strings(ch["members"])
    /** Another part's answer to [call]. */
    private fun part(call: RelayCall): Map<String, Any?> = relay.parts.firstNotNullOf { it.answer(call) }

    /** The DM between [me] and [peer]; the peer must be a person of the organization. */
    private fun dmConv(me: String, peer: String): Conv {
        if (relay.displayName(peer) == peer && relay.devicesOf(peer).isEmpty()) relay.refuse(404, "No such person.")
        return dms.getOrPut(listOf(me, peer).sorted().joinToString("|")) { Conv(true, "") }
    }

    /** A channel [me] is in. */
    private fun channelConv(me: String, id: String?): Conv {
        val ch = channels[id] ?: relay.refuse(404, "No such channel.")
        if (me !in members(ch)) relay.refuse(403, "You are not in this channel.")
        if (ch["archived"] != null) relay.refuse(409, "This channel is archived.")
        return channelConvs.getOrPut(id!!) { Conv(false, id) }
    }

    /** Who hears about a change in [c] (besides the sender) and the fields naming the conversation for each. */
    private fun audience(c: Conv, from: String, peer: String?): List<Pair<String, Map<String, Any?>>> =
        if (c.dm) listOf(peer!! to mapOf("scope" to "dm", "with" to from), from to mapOf("scope" to "dm", "with" to peer))
        else members(channels[c.target]!!).map { it to mapOf("scope" to "channel", "channel" to c.target) }

    /** Queues [event] for everyone in [c]; the sender's own device is left out. */
    private fun tell(c: Conv, call: RelayCall, peer: String?, event: Map<String, Any?>) {
        for ((who, fields) in audience(c, call.principal, peer).distinctBy { it.first })
            relay.sendTo(who, event + fields, exceptDevice = if (who == call.principal) call.device else null)
    }

    private fun post(call: RelayCall, c: Conv, b: Map<String, Any?>): Map<String, Any?> {
        if (b["text"] == null && b["enc"] == null && b["poll"] == null && b["fwd"] == null) relay.refuse(400, "The message is empty.")
        val peer = (b["to"] as? String)?.takeIf { c.dm }
        // A sealed post's time is its envelope's `s` (ms), as the app reads it and marks it read.
        val ts = ((b["enc"] as? Map<*, *>)?.get("s") as? Number)?.let { it.toDouble() / 1000 } ?: now()
        val m = linkedMapOf<String, Any?>("id" to ((b["id"] as? String)?.takeIf { b["enc"] != null } ?: Pki.randomHex(12).uppercase()),
            "from" to call.principal, "from_name" to relay.displayName(call.principal), "ts" to ts, "text" to (b["text"] as? String ?: ""),
            "mentions" to strings(b["mentions"]), "reactions" to emptyMap<String, Any?>())
        if (c.dm) m["to"] = peer else m["channel"] = c.target
        (b["reply_to"] as? String)?.let { id ->
            val parent = c.msgs.firstOrNull { it["id"] == id }
            m["reply_to"] = if (parent == null || b["enc"] != null) id
                else mapOf("id" to id, "name" to parent["from_name"], "text" to (parent["text"] as String).take(140))
        }
        (b["thread"] as? String)?.let { root ->
            val r = c.msgs.firstOrNull { it["id"] == root } ?: relay.refuse(404, "No such message.")
            m["thread"] = root; if (b["also_channel"] == true) m["also_channel"] = true
            r["replies"] = ((r["replies"] as? Number)?.toLong() ?: 0L) + 1; r["last_reply"] = ts
            r["repliers"] = (strings(r["repliers"]) + call.principal).distinct()
        }
        for (k in listOf("enc", "fwd", "poll")) b[k]?.let { m[k] = it }
        (b["files"] as? List<*>)?.let { ids -> m["files"] = ids.mapNotNull { files[it] } }
        if (b["enc"] != null) m["events"] = emptyList<Any?>()
        @Suppress("UNCHECKED_CAST") (m["poll"] as? MutableMap<String, Any?>)?.put("id", m["id"])
        c.msgs += m
        if (!c.dm) channels[c.target]!!["last"] = ts
        tell(c, call, peer, mapOf("type" to "message", "message" to m.toMap()))
        return m
    }

    private fun history(c: Conv, q: Map<String, String>): Map<String, Any?> {
        val limit = q["limit"]?.toIntOrNull() ?: 50
        val list = q["thread"]?.let { root -> c.msgs.filter { it["thread"] == root } } ?: c.msgs
        return mapOf("messages" to served(c, list).takeLast(limit))
    }

    /** Those of [list] (of [c]) that history serves: messages past the organization's retention for the conversation's
     *  kind no longer are. */
    private fun served(c: Conv, list: List<Map<String, Any?>> = c.msgs): List<Map<String, Any?>> {
        val kind = if (c.dm) "dm" else if (channels[c.target]?.get("kind") == "group") "group" else "channel"
        val e2ee = relay.parts.filterIsInstance<E2EERelay>().single()
        return list.filterNot { e2ee.expired(kind, ((it["ts"] as Double) * 1000).toLong()) }
    }

    private fun unread(me: String, convID: String, msgs: List<Map<String, Any?>>): Int =
        msgs.count { it["from"] != me && it["thread"] == null && (it["ts"] as Double) > (reads["$me|$convID"] ?: 0.0) }

    private fun dmList(me: String): Map<String, Any?> = mapOf("dms" to dms.entries.mapNotNull { (k, c) ->
        val peer = k.split("|").takeIf { me in it }?.firstOrNull { it != me } ?: return@mapNotNull null
        mapOf("with" to peer, "name" to relay.displayName(peer), "unread" to unread(me, "dm:$peer", served(c)),
            "last" to c.msgs.lastOrNull()?.get("ts"), "read_by_them" to reads["$peer|dm:$me"], "e2ee" to sealedDMs)
    })

    // ── channels ─────────────────────────────────────────────────────────────────────────

    private fun channelView(me: String, ch: Map<String, Any?>): Map<String, Any?> {
        val msgs = channelConvs[ch["id"]]?.let { served(it) }.orEmpty()
        return ch + mapOf("log" to part(RelayCall("GET", "/v1/chat/log", mapOf("cid" to "ch:${ch["id"]}"), emptyMap(), me, ""))["log"],
            "unread" to unread(me, "channel:${ch["id"]}", msgs),
            "mentions" to msgs.count { me in strings(it["mentions"]) && (it["ts"] as Double) > (reads["$me|channel:${ch["id"]}"] ?: 0.0) })
    }

    private fun channelList(me: String): Map<String, Any?> = mapOf(
        "channels" to channels.values.filter { me in members(it) }.map { channelView(me, it) },
        "browse" to channels.values.filter { me !in members(it) && it["kind"] == "public" && it["archived"] == null })

    private fun createChannel(me: String, b: Map<String, Any?>): Map<String, Any?> {
        val id = (b["id"] as? String)?.takeIf { Regex("^[a-z]-[0-9a-f]{16,20}$").matches(it) } ?: ("c-" + Pki.randomHex(8))
        if (id in channels) relay.refuse(409, "This channel already exists.")
        val kind = (b["kind"] as? String)?.takeIf { it in setOf("public", "private", "group") } ?: relay.refuse(400, "kind is not known.")
        val ch = linkedMapOf<String, Any?>("id" to id, "kind" to kind, "name" to (b["name"] as? String ?: ""),
            "topic" to (b["topic"] as? String ?: ""), "created_by" to me, "members" to (listOf(me) + strings(b["members"])).distinct(),
            "created" to now(), "e2ee" to (b["e2ee"] == true))
        channels[id] = ch
        // An encrypted channel's first member-log entry starts its log, which the e2ee part keeps (and stamps).
        (b["log"] as? Map<*, *>)?.let { part(RelayCall("POST", "/v1/chat/log", emptyMap(), mapOf("cid" to "ch:$id", "entry" to it), me, "")) }
        members(ch).forEach { relay.sendTo(it, mapOf("type" to "channel", "channel" to channelView(it, ch))) }
        return channelView(me, ch)
    }

    /** Changes a channel ([member]: one the caller is in) and tells its members, those who left included. */
    private fun changeChannel(me: String, b: Map<String, Any?>, member: Boolean = true, edit: (MutableMap<String, Any?>) -> Unit): Map<String, Any?> {
        val ch = channels[str(b, "id")] ?: relay.refuse(404, "No such channel.")
        if (member && me !in members(ch)) relay.refuse(403, "You are not in this channel.")
        val before = members(ch)
        edit(ch)
        (before + members(ch)).distinct().forEach { relay.sendTo(it, mapOf("type" to "channel", "channel" to channelView(it, ch))) }
        return channelView(me, ch)
    }

    /** A signed entry [me] added to channel [id]'s member log, as the relay applies it: a `leave`, `remove` or
     *  `unarchive` takes the people it names out, an `archive` brings the archive it names in. Its members, those
     *  taken out included, hear of the channel as it now stands. */
    fun logged(me: String, id: String, entry: Map<String, Any?>) = synchronized(lock) {
        if (channels[id] == null) return@synchronized
        changeChannel(me, mapOf("id" to id)) { ch ->
            if (entry["op"] in setOf("leave", "remove", "unarchive")) ch["members"] = members(ch) - strings(entry["who"]).toSet()
            if (entry["op"] == "archive") ch["members"] = (members(ch) + strings(entry["who"])).distinct()
        }
    }

    // ── changes to messages ──────────────────────────────────────────────────────────────

    /** The conversation a body names with `scope` and `with` or `channel`. */
    private fun convOf(call: RelayCall): Pair<Conv, String?> = if (call.body["scope"] == "dm" || call.body["with"] != null) {
        val peer = str(call.body, "with"); dmConv(call.principal, peer) to peer
    } else channelConv(call.principal, str(call.body, "channel")) to null

    /** edit, delete, react, pin or a sealed event on one message. */
    private fun change(call: RelayCall, op: String): Map<String, Any?> {
        val b = call.body
        val (c, peer) = convOf(call)
        val m = c.msgs.firstOrNull { it["id"] == b["id"] } ?: relay.refuse(404, "No such message.")
        b["enc"]?.let { enc ->
            // A sealed edit, delete, reaction, pin or vote: its shell is kept on the message as it came.
            val shell = mapOf("id" to str(b, "event"), "from" to call.principal, "ts" to now(), "rts" to System.currentTimeMillis(), "enc" to enc)
            m["events"] = (m["events"] as? List<*>).orEmpty() + shell
            tell(c, call, peer, mapOf("type" to "event", "id" to m["id"], "event" to shell))
            return mapOf("ok" to true)
        }
        if (op == "event") relay.refuse(400, "enc is missing.")
        val mine = m["from"] == call.principal
        val patch: Map<String, Any?> = when (op) {
            "edit" -> { if (!mine) relay.refuse(403, "Only the sender can edit this message.")
                mapOf("text" to str(b, "text"), "mentions" to strings(b["mentions"]), "edited" to now()) }
            "delete" -> { if (!mine) relay.refuse(403, "Only the sender can delete this message."); mapOf("deleted" to now(), "text" to "") }
            "pin" -> mapOf("pinned" to if (b["on"] == true) mapOf("by" to call.principal, "ts" to now()) else null)
            else -> {
                val emoji = str(b, "emoji"); val on = b["on"] != false
                @Suppress("UNCHECKED_CAST") val r = (m["reactions"] as? Map<String, Any?>).orEmpty()
                val who = strings(r[emoji]).filter { it != call.principal } + (if (on) listOf(call.principal) else emptyList())
                m["reactions"] = if (who.isEmpty()) r - emoji else r + (emoji to who)
                tell(c, call, peer, mapOf("type" to "reaction", "id" to m["id"], "emoji" to emoji, "from" to call.principal, "on" to on))
                return mapOf("ok" to true)
            }
        }
        m.putAll(patch)
        if (op == "delete") m["reactions"] = emptyMap<String, Any?>()
        tell(c, call, peer, mapOf("type" to "update", "id" to m["id"]) + patch)
        return m
    }

    /** A read mark: my other devices hear it, and a DM's peer too when it is a receipt. */
    private fun read(call: RelayCall): Map<String, Any?> {
        val (_, peer) = convOf(call)
        val conv = if (peer != null) "dm:$peer" else "channel:${call.body["channel"]}"
        val ts = (call.body["ts"] as? Number)?.toDouble() ?: relay.refuse(400, "ts is missing.")
        reads["${call.principal}|$conv"] = maxOf(ts, reads["${call.principal}|$conv"] ?: 0.0)
        relay.sendTo(call.principal, mapOf("type" to "read", "conv" to conv, "ts" to ts, "by" to call.principal), exceptDevice = call.device)
        if (peer != null && call.body["receipt"] == true)
            relay.sendTo(peer, mapOf("type" to "read", "conv" to "dm:${call.principal}", "ts" to ts, "by" to call.principal))
        return mapOf("ok" to true)
    }

    /** Plain messages of my conversations whose text has [q], newest first. */
    private fun search(me: String, q: String): Map<String, Any?> {
        if (q.isBlank()) return mapOf("hits" to emptyList<Any?>())
        val hits = ArrayList<Map<String, Any?>>()
        for ((k, c) in dms) {
            val peer = k.split("|").takeIf { me in it }?.firstOrNull { it != me } ?: continue
            c.msgs.filter { it["deleted"] == null && (it["text"] as String).contains(q, ignoreCase = true) }
                .forEach { hits += hit(it) + ("with" to peer) }
        }
        for ((id, c) in channelConvs) if (me in members(channels[id]!!))
            c.msgs.filter { it["deleted"] == null && (it["text"] as String).contains(q, ignoreCase = true) }
                .forEach { hits += hit(it) + mapOf("scope" to "channel", "channel" to id) }
        return mapOf("hits" to hits.sortedByDescending { it["ts"] as Double })
    }

    private fun hit(m: Map<String, Any?>) = mapOf("id" to m["id"], "from_name" to m["from_name"], "ts" to m["ts"],
        "excerpt" to (m["text"] as String).take(200), "thread" to m["thread"])

    // ── status and prefs ─────────────────────────────────────────────────────────────────

    private fun setStatus(me: String, b: Map<String, Any?>): Map<String, Any?> {
        val s = mapOf("state" to (b["state"] as? String ?: ""), "text" to (b["text"] as? String ?: ""), "until" to b["until"])
        if (s["state"] == "" && s["text"] == "") statuses.remove(me) else statuses[me] = s
        seen.forEach { relay.sendTo(it, mapOf("type" to "status", "principal" to me, "status" to statuses[me])) }
        return mapOf("ok" to true)
    }

    private fun prefsOf(me: String): MutableMap<String, Any?> = prefs.getOrPut(me) {
        linkedMapOf("rev" to 0L, "notify" to emptyMap<String, Any?>(), "sections" to emptyList<Any?>(), "channel_default" to "all")
    }

    /** A change to my prefs at the revision it was made on (409 when another came first): `notify` is a delta
     *  (null removes a key), `sections` and `channel_default` replace theirs. */
    private fun setPrefs(me: String, b: Map<String, Any?>): Map<String, Any?> {
        val p = prefsOf(me)
        if ((b["rev"] as? Number)?.toLong() != p["rev"]) relay.refuse(409, "Your prefs changed elsewhere.")
        (b["notify"] as? Map<*, *>)?.let { delta ->
            @Suppress("UNCHECKED_CAST") val n = (p["notify"] as Map<String, Any?>).toMutableMap()
            for ((k, v) in delta) if (v == null) n.remove(k) else n[k as String] = v
            p["notify"] = n
        }
        b["sections"]?.let { p["sections"] = it }
        b["channel_default"]?.let { p["channel_default"] = it }
        p["rev"] = (p["rev"] as Long) + 1
        return p
    }

    // ── meetings ─────────────────────────────────────────────────────────────────────────

    @Suppress("UNCHECKED_CAST")
    private fun attendees(m: Map<String, Any?>) = (m["attendees"] as List<Map<String, Any?>>)
    @Suppress("UNCHECKED_CAST")
    private fun organizer(m: Map<String, Any?>) = (m["organizer"] as Map<String, Any?>)["principal"]
    private fun invited(m: Map<String, Any?>) = listOf(organizer(m)) + attendees(m).map { it["principal"] }

    private fun listMeetings(me: String, q: Map<String, String>): Map<String, Any?> {
        val from = q["from"]?.toDoubleOrNull() ?: 0.0; val to = q["to"]?.toDoubleOrNull() ?: Double.MAX_VALUE
        return mapOf("meetings" to meetings.values.filter { me in invited(it) && (it["end"] as Number).toDouble() >= from && (it["start"] as Number).toDouble() <= to })
    }

    private fun createMeeting(me: String, b: Map<String, Any?>): Map<String, Any?> {
        val start = (b["start"] as? Number)?.toDouble() ?: relay.refuse(400, "start is missing.")
        val end = (b["end"] as? Number)?.toDouble() ?: relay.refuse(400, "end is missing.")
        if (end <= start) relay.refuse(400, "The meeting ends before it starts.")
        val id = Pki.randomHex(8)
        // The room is a meeting id as links carry it: "m-" and ten base32 characters.
        val room = "m-" + ByteArray(10).also(java.security.SecureRandom()::nextBytes).map { "abcdefghijklmnopqrstuvwxyz234567"[it.toInt() and 31] }.joinToString("")
        val m = linkedMapOf<String, Any?>("id" to id, "room" to room, "title" to str(b, "title"),
            "description" to (b["description"] as? String ?: ""), "start" to start, "end" to end,
            "recurrence" to (b["recurrence"] as? String ?: "none"), "tz" to b["tz"],
            "organizer" to mapOf("principal" to me, "name" to relay.displayName(me)),
            "attendees" to strings(b["attendees"]).distinct().map { mapOf("principal" to it, "name" to relay.displayName(it), "response" to "none") },
            "cohosts" to strings(b["cohosts"]))
        meetings[id] = m
        invited(m).forEach { relay.sendTo(it as String, mapOf("type" to "meeting", "why" to if (it == me) "update" else "invite", "by" to me, "meeting" to m)) }
        return m
    }

    private fun changeMeeting(me: String, b: Map<String, Any?>, why: String, edit: (MutableMap<String, Any?>) -> Unit): Map<String, Any?> {
        val m = meetings[str(b, "id")]?.takeIf { me in invited(it) } ?: relay.refuse(404, "No such meeting.")
        edit(m)
        invited(m).forEach { relay.sendTo(it as String, mapOf("type" to "meeting", "why" to why, "by" to me, "meeting" to m)) }
        return m
    }

    // ── files ────────────────────────────────────────────────────────────────────────────

    private fun startUpload(call: RelayCall): Map<String, Any?> {
        convOf(call)
        val size = (call.body["size"] as? Number)?.toLong() ?: relay.refuse(400, "size is missing.")
        if (size < 0) relay.refuse(400, "size is not valid.")
        val u = Upload(Pki.randomHex(12), call.principal, call.body)
        uploads[u.id] = u
        return mapOf("upload" to u.id, "chunk" to 1024 * 1024)
    }

    /** Keeps the uploaded file and, for a plain one, posts it in its conversation as a message. */
    private fun finishUpload(call: RelayCall): Map<String, Any?> {
        val u = uploads.remove(str(call.body, "upload"))?.takeIf { it.owner == call.principal } ?: relay.refuse(404, "No such upload.")
        val bytes = u.bytes.toByteArray()
        if (bytes.size.toLong() != (u.body["size"] as Number).toLong() || Pki.hex(Pki.sha256(bytes)) != str(call.body, "sha256"))
            relay.refuse(400, "The upload does not match its size and sha256.")
        val b = u.body
        val id = Pki.randomHex(12)
        val f = linkedMapOf<String, Any?>("id" to id, "name" to b["name"], "size" to b["size"], "type" to b["type"],
            "sha256" to str(call.body, "sha256"), "from" to call.principal, "from_name" to relay.displayName(call.principal),
            "ts" to now(), "scope" to b["scope"], "with" to b["with"], "channel" to b["channel"], "clip" to b["clip"])
        files[id] = f; fileBytes[id] = bytes
        if (b["e2ee"] == true) return mapOf("file" to f)
        val c = RelayCall("POST", "/v1/dm", emptyMap(), b, call.principal, call.device)
        val (conv, peer) = convOf(c)
        return post(call, conv, mapOf("to" to peer, "text" to (call.body["text"] as? String ?: ""), "files" to listOf(id), "thread" to call.body["thread"]))
    }

    /** The sender deletes [call]'s file: the messages that carry it lose it, and their conversation hears of each. */
    private fun deleteFile(call: RelayCall): Map<String, Any?> {
        val f = files[str(call.body, "id")] ?: relay.refuse(404, "No such file.")
        if (f["from"] != call.principal) relay.refuse(403, "Only the sender can delete this file.")
        files.remove(f["id"])
        val peer = f["with"] as? String
        val c = if (f["scope"] == "dm") dmConv(call.principal, peer!!) else channelConvs[f["channel"]] ?: return mapOf("ok" to true)
        for (m in c.msgs) {
            val kept = (m["files"] as? List<*>)?.filter { (it as Map<*, *>)["id"] != f["id"] } ?: continue
            if (kept.size == (m["files"] as List<*>).size) continue
            m["files"] = kept
            tell(c, call, peer, mapOf("type" to "update", "id" to m["id"], "files" to kept))
        }
        return mapOf("ok" to true)
    }

    /** Whether [me] is in the conversation [f] was sent in. */
    private fun canSee(me: String, f: Map<String, Any?>): Boolean =
        if (f["scope"] == "dm") me == f["from"] || me == f["with"] else me in members(channels[f["channel"]] ?: emptyMap())

    /** The organization adds a custom emoji :[name]: with its [image], as its admin console does. */
    fun addEmoji(name: String, image: ByteArray, by: String) = synchronized(lock) {
        val hash = Pki.hex(Pki.sha256(image))
        emoji[name] = Emoji(name, hash, by, now(), image)
    }

    // ── polls ────────────────────────────────────────────────────────────────────────────

    private fun createPoll(call: RelayCall): Map<String, Any?> {
        val options = strings(call.body["options"]).filter { it.isNotBlank() }
        if (options.size < 2) relay.refuse(400, "A poll needs two options.")
        val (c, peer) = convOf(call)
        val poll = linkedMapOf<String, Any?>("question" to str(call.body, "question"), "multiple" to (call.body["multiple"] == true),
            "anonymous" to (call.body["anonymous"] == true), "by" to call.principal,
            "options" to options.mapIndexed { i, t -> mapOf("id" to "${i + 1}", "text" to t, "votes" to 0L) }, "voters" to emptyMap<String, Any?>())
        val m = post(call, c, mapOf("to" to peer, "poll" to poll))
        return mapOf("poll" to poll, "message" to m)
    }

    @Suppress("UNCHECKED_CAST")
    private fun changePoll(call: RelayCall, op: String): Map<String, Any?> {
        val (c, peer) = convOf(call)
        val m = c.msgs.firstOrNull { it["id"] == call.body["id"] && it["poll"] != null } ?: relay.refuse(404, "No such poll.")
        val poll = m["poll"] as MutableMap<String, Any?>
        if (poll["closed"] != null) relay.refuse(409, "This poll is closed.")
        if (op == "close") {
            if (poll["by"] != call.principal) relay.refuse(403, "Only the poll's author can close it.")
            poll["closed"] = now()
        } else {
            relay.vote(poll, call.principal, strings(call.body["choices"]))
        }
        tell(c, call, peer, mapOf("type" to "update", "id" to m["id"], "poll" to poll))
        return mapOf("poll" to poll + ("mine" to strings((poll["voters"] as Map<String, Any?>)[call.principal])))
    }
}
