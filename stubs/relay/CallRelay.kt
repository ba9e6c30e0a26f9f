package stubs.relay

import java.net.ServerSocket
import stubs.Pki

/*
 * Stand-in for the organization's relay (test sources only): the endpoints for calls: join, leave, room events, signalling, lobby, stage, captions, reactions, attendance.
 *
 * Each device in a room has a seat (its peer id) with its own queue of events, read by the long poll GET /v1/events;
 * the first person in a room is its host. POST /v1/signal hands {from, data} to the peer named `to`; the stage's
 * changes go to every seat of the room and of its breakout rooms as {type:"stage", stage, why, by}. The host lets a
 * person present (grant, after their request, or deny) and the host or the presenter stops it; a viewer asks the
 * presenter for control of their screen (control_request, control_cancel), which the presenter gives (control_grant),
 * refuses (control_deny) or takes back (control_take_back). POST /v1/recording {on} asks the others in the room to
 * consent to a recording ({type:"recording_request"}); each answer (POST /v1/recording/consent) goes to the asker
 * ({type:"recording_consent"}) and, once all have answered, the room hears {type:"recording", peer, on}. A phone leg
 * that [phone] seats makes its room a large call with a phone stay ({type:"phone"}). With the lobby on
 * (stage action lobby_option {mode:"all"}) a join by anyone but the host or a co-host is answered 403 {code:"lobby"};
 * a join carrying a `wait` ticket lists that person in the lobby until the host admits (POST /v1/lobby/admit) or
 * denies them, which GET /v1/lobby/wait?wait= reports as {state}. The room chat (POST /v1/chat, plain {text} or sealed
 * {id, enc}), its polls (POST /v1/poll/create, vote, close with scope "room": a chat line carrying the poll, then
 * {type:"poll", id, poll}) and the whiteboard (GET/POST /v1/board) reach every seat of the room. In-process, [close] makes a room
 * refuse joins, and [settings] makes a room end-to-end encrypted (the join answers e2ee {required:true}) or large
 * (its media go through the media server, as a join that asks for `large` has them). [background] is the organization's
 * video policy (a background for everyone's calls, its team image and whether people may change it), signed into
 * the organization's policy (E2EERelay); GET /v1/org/background?sha256= answers the team image (raw bytes).
 */
internal class CallRelay(private val relay: StandInRelay) : RelayPart {
    private val lock = java.lang.Object()

    /** One device in a room. */
    private class Seat(val peer: String, val room: String, val principal: String, val device: String, val name: String) {
        var seq = 0L; val queue = ArrayList<Map<String, Any?>>()
        /** Removed by the host: out of the room, its events still read until the last. */
        var left = false
    }
    /** A person waiting in a room's lobby under their ticket. */
    private class Waiting(val wait: String, val room: String, val principal: String, val name: String, val ts: Double) {
        var state = "waiting"
    }
    /** A request to record, with the peers asked and their answers. */
    private class Recording(val request: String, val asked: Set<String>) {
        val answers = HashMap<String, Boolean>(); var on = false
    }
    private class Room(val name: String) {
        var host: String? = null; val cohosts = ArrayList<String>(); var lobbyMode = "off"; var spotlight: String? = null
        val hands = ArrayList<Map<String, Any?>>(); var breakout: MutableMap<String, Any?>? = null
        var lateHistory = false; var rseq = 0; val lines = ArrayList<MutableMap<String, Any?>>()
        val strokes = ArrayList<Map<String, Any?>>(); var boardLocked = false
        val stay = Pki.randomHex(8); val started = now()
        var presenter: Seat? = null; val asking = ArrayList<Seat>(); var controller: String? = null; val controlAsking = ArrayList<String>()
        /** Recording requests by the asker's peer id. */
        val recordings = LinkedHashMap<String, Recording>(); val callers = ArrayList<Map<String, Any?>>()
        /** The organizer's settings: end-to-end encryption required, media through the media server. */
        var e2ee = false; var large = false
        /** Each person's joins: principal → [[start, end?]], with their name. */
        val joins = LinkedHashMap<String, MutableList<MutableList<Double>>>(); val names = HashMap<String, String>()
    }

    private val rooms = HashMap<String, Room>()
    private val seats = LinkedHashMap<String, Seat>()
    private val waits = LinkedHashMap<String, Waiting>()
    private val closed = HashMap<String, String>()
    private val backgrounds = HashMap<String, ByteArray>()
    private var policySeq = 0L
    /** How long each POST /v1/leave and /v1/lobby/leave is held before it is answered, in ms. */
    @Volatile var leaveDelay = 0L

    // ── The organizer's side ──────────────────────────────────────────────────────────────

    /** Joins to [room] are refused from now on, saying [reason]. */
    fun close(room: String, reason: String) = synchronized(lock) { closed[room.lowercase()] = reason }

    /** Seats a phone leg to [number] in [room] (made if nobody is in it yet); those in it hear the stay. */
    fun phone(room: String, number: String) = synchronized(lock) {
        val r = rooms.getOrPut(room.lowercase()) { Room(room.lowercase()) }
        r.callers += mapOf("identity" to "leg-" + Pki.randomHex(4), "number" to number, "kind" to "out", "state" to "connected")
        room(r.name).forEach { push(it, mapOf("type" to "phone", "phone" to phoneOf(r), "media" to "sfu", "e2ee" to mapOf("required" to false))) }
    }

    private fun phoneOf(r: Room) = r.callers.takeIf { it.isNotEmpty() }?.let { mapOf("kind" to "personal", "callers" to it.toList()) }
    /** [room] requires end-to-end encryption when [e2ee], and is a large call when [large], from its next join on. */
    fun settings(room: String, e2ee: Boolean = false, large: Boolean = false) = synchronized(lock) {
        rooms.getOrPut(room.lowercase()) { Room(room.lowercase()) }.also { it.e2ee = e2ee; it.large = large }; Unit
    }

    /**
     * The organization's video policy for the people of [domains] (org id [org]): [background] ("none", "blur" or
     * "team") for everyone's calls, the team [image] (a JPEG) to choose, and people may change it only when
     * [change] is "allow"; each call makes a newer policy, told to [people]'s devices. Gives the image's SHA-256.
     */
    fun background(image: ByteArray?, background: String, change: String, org: String, domains: List<String>, people: List<String>): String? {
        val sha = image?.let { Pki.hex(Pki.sha256(it)) }
        val now = now().toLong()
        val policy = synchronized(lock) {
            if (sha != null) backgrounds[sha] = image
            mapOf("v" to 1, "org" to org, "label" to relay.organization, "domains" to domains, "seq" to ++policySeq,
                "issued" to now, "expires" to now + 30 * 86_400,
                "video" to listOfNotNull("background" to background, sha?.let { "team_image" to it }, "change" to change).toMap())
        }
        val e2ee = relay.parts.filterIsInstance<E2EERelay>().single()
        e2ee.signerPolicy(mapOf("v" to 2, "org_domains" to mapOf(org to domains)))
        e2ee.policy(policy, people)
        return sha
    }

    override fun answer(call: RelayCall): Map<String, Any?>? = when (call.route) {
        "POST /v1/join" -> join(call)
        "POST /v1/leave" -> { Thread.sleep(leaveDelay); synchronized(lock) { seatOf(call)?.let { drop(it) }; mapOf("ok" to true) } }
        "GET /v1/events" -> events(call)
        "POST /v1/signal" -> synchronized(lock) {
            val from = seat(call)
            val to = seats[call.body["to"] as? String]?.takeIf { it.room == from.room } ?: relay.refuse(404, "No such peer in this room.")
            push(to, mapOf("type" to "signal", "from" to from.peer, "data" to call.body["data"]))
            mapOf("ok" to true)
        }
        "POST /v1/ice" -> mapOf("iceServers" to emptyList<Any>())
        "POST /v1/link" -> synchronized(lock) { seat(call); mapOf("ok" to true) }
        "POST /v1/sfu/token" -> synchronized(lock) {
            seat(call)
            // No media server runs here: the grant names a port nothing listens on.
            val port = ServerSocket(0).use { it.localPort }
            mapOf("url" to "wss://${relay.server}:$port", "token" to Pki.randomHex(16), "expires" to now() + 3600)
        }
        "POST /v1/room/options" -> synchronized(lock) {
            val s = seat(call); val r = rooms.getValue(s.room)
            r.lateHistory = call.body["late_history"] == true
            room(s.room).forEach { push(it, mapOf("type" to "room_options", "late_history" to r.lateHistory, "peer" to s.peer, "by" to s.name)) }
            mapOf("options" to mapOf("late_history" to r.lateHistory))
        }
        "GET /v1/org/background" -> synchronized(lock) {
            mapOf(StandInRelay.RAW_BODY to (backgrounds[call.query["sha256"]] ?: relay.refuse(404, "No such background.")))
        }
        "GET /v1/lobby/wait" -> lobbyWait(call)
        "POST /v1/lobby/leave" -> { Thread.sleep(leaveDelay); synchronized(lock) {
            waits.remove(call.body["wait"] as? String)?.let { stageChanged(it.room, "lobby_leave", call.principal) }
            mapOf("ok" to true)
        } }
        "POST /v1/lobby/admit" -> synchronized(lock) {
            val s = host(call)
            @Suppress("UNCHECKED_CAST")
            val guests = (call.body["guests"] as? List<String>).orEmpty()
            val admitted = guests.mapNotNull { waits[it]?.takeIf { w -> w.room == main(s.room) } }.onEach { it.state = "admitted" }
            lock.notifyAll()
            stageChanged(s.room, "lobby_admit", s.principal)
            mapOf("ok" to true, "admitted" to admitted.size)
        }
        "POST /v1/stage" -> stage(call)
        "POST /v1/react" -> synchronized(lock) {
            val s = seat(call)
            val line = rooms.getValue(s.room).lines.firstOrNull { it["id"] == call.body["id"] } ?: relay.refuse(404, "No such line.")
            val emoji = call.body["emoji"] as? String ?: relay.refuse(400, "emoji is missing.")
            @Suppress("UNCHECKED_CAST")
            val reactions = line.getOrPut("reactions") { LinkedHashMap<String, List<String>>() } as MutableMap<String, List<String>>
            val had = reactions[emoji].orEmpty()
            val on = s.principal !in had
            reactions[emoji] = if (on) had + s.principal else had - s.principal
            room(s.room).forEach { push(it, mapOf("type" to "react", "id" to line["id"], "emoji" to emoji, "principal" to s.principal, "on" to on)) }
            mapOf("ok" to true, "on" to on)
        }
        "POST /v1/chat" -> synchronized(lock) {
            val s = seat(call); val r = rooms.getValue(s.room)
            val text = call.body["text"] as? String; val enc = call.body["enc"]
            if (text.isNullOrBlank() && enc == null) relay.refuse(400, "The message is empty.")
            r.rseq += 1
            val row = linkedMapOf<String, Any?>("id" to (call.body["id"] as? String ?: "m" + Pki.randomHex(6)), "kind" to "chat",
                "text" to (text ?: ""), "from" to s.peer, "name" to s.name, "principal" to s.principal, "ts" to now(), "rseq" to r.rseq)
            if (enc != null) row["enc"] = enc
            r.lines += row
            room(s.room).forEach { push(it, HashMap(row) + ("type" to "chat")) }
            mapOf("ok" to true, "id" to row["id"], "rseq" to r.rseq)
        }
        "POST /v1/poll/create", "POST /v1/poll/vote", "POST /v1/poll/close" -> roomPoll(call, call.path.substringAfterLast('/'))
        "GET /v1/board" -> synchronized(lock) {
            val r = rooms.getValue(seat(call).room)
            mapOf("strokes" to r.strokes.toList(), "locked" to r.boardLocked)
        }
        "POST /v1/board" -> synchronized(lock) {
            val s = seat(call); val r = rooms.getValue(s.room)
            var ids = (call.body["ids"] as? List<*>).orEmpty()
            // An undo names no stroke: it takes back the sender's newest one.
            if (call.body["op"] == "undo") ids = listOfNotNull(r.strokes.lastOrNull { it["by"] == s.principal || it["by"] == s.peer }?.get("id"))
            when (call.body["op"]) {
                "stroke" -> (call.body["stroke"] as? Map<*, *>)?.let { st ->
                    r.strokes.removeAll { it["id"] == st["id"] }; @Suppress("UNCHECKED_CAST") r.strokes += st as Map<String, Any?>
                } ?: relay.refuse(400, "stroke is missing.")
                "erase", "undo" -> r.strokes.removeAll { it["id"] in ids }
                "clear" -> r.strokes.clear()
                "lock" -> r.boardLocked = call.body["locked"] == true
                else -> relay.refuse(400, "No such board op.")
            }
            val event = mapOf("type" to "board", "op" to call.body["op"], "stroke" to call.body["stroke"], "ids" to ids,
                "locked" to r.boardLocked, "by" to s.peer)
            room(s.room).filter { it !== s }.forEach { push(it, event) }
            mapOf("ok" to true)
        }
        "POST /v1/captions" -> synchronized(lock) {
            val s = seat(call)
            @Suppress("UNCHECKED_CAST")
            val lines = (call.body["lines"] as? List<Map<String, Any?>>).orEmpty()
            if (lines.isEmpty()) relay.refuse(400, "No lines.")
            mapOf("lines" to lines.map { caption(s, it) })
        }
        "POST /v1/caption" -> synchronized(lock) {
            val row = caption(seat(call), call.body)
            row["refused"]?.let { relay.refuse(400, it as String) } ?: row
        }
        "GET /v1/room/captions" -> synchronized(lock) {
            val s = seatOf(call) ?: relay.refuse(410, "Your seat is gone.")
            val after = call.query["after"]?.toIntOrNull() ?: 0
            val limit = call.query["limit"]?.toIntOrNull() ?: 500
            mapOf("lines" to rooms.getValue(s.room).lines.filter { (it["rseq"] as Int) > after }.take(limit).map { HashMap(it) })
        }
        "GET /v1/attendance" -> synchronized(lock) {
            val wanted = call.query["room"]?.lowercase()
            val mine = rooms.values.filter { (wanted == null || it.name == wanted) && call.principal in it.joins }
            mapOf("sessions" to mine.map { r ->
                mapOf("id" to r.stay, "start" to r.started * 1000, "end" to null, "meeting_id" to r.name, "title" to r.name,
                    "people" to r.joins.map { (who, spans) ->
                        mapOf("principal" to who, "name" to r.names[who], "org" to relay.organization,
                            "role" to if (who == r.host) "host" else "participant", "joins" to spans.map { span -> span.map { it * 1000 } })
                    })
            })
        }
        "POST /v1/recording" -> synchronized(lock) {
            val s = seat(call); val r = rooms.getValue(s.room)
            if (call.body["on"] == false) {
                r.recordings.remove(s.peer)?.let { rec -> room(s.room).forEach { push(it, mapOf("type" to "recording", "peer" to s.peer, "on" to false, "request" to rec.request)) } }
                return@synchronized mapOf("ok" to true)
            }
            val rec = Recording("r" + Pki.randomHex(6), room(s.room).filter { it !== s }.map { it.peer }.toSet()).also { r.recordings[s.peer] = it }
            room(s.room).filter { it !== s }.forEach { push(it, mapOf("type" to "recording_request", "request" to rec.request, "peer" to s.peer, "name" to s.name)) }
            mapOf("ok" to true, "request" to rec.request)
        }
        "POST /v1/recording/consent" -> synchronized(lock) {
            val s = seat(call); val r = rooms.getValue(s.room)
            val (by, rec) = r.recordings.entries.firstOrNull { it.value.request == call.body["request"] } ?: relay.refuse(404, "No such recording request.")
            rec.answers[s.peer] = call.body["accepted"] == true
            seats[by]?.let { push(it, mapOf("type" to "recording_consent", "request" to rec.request, "peer" to s.peer, "name" to s.name, "accepted" to rec.answers[s.peer])) }
            if (!rec.on && rec.answers.keys.containsAll(rec.asked)) {
                rec.on = true
                room(s.room).forEach { push(it, mapOf("type" to "recording", "peer" to by, "on" to true, "request" to rec.request)) }
            }
            mapOf("ok" to true, "admission_pending" to false, "members" to room(s.room).filter { it !== s }.map(::member))
        }
        else -> null
    }

    // ── Joining and leaving ──────────────────────────────────────────────────────────────

    private fun join(call: RelayCall): Map<String, Any?> = synchronized(lock) {
        val name = (call.body["room"] as? String)?.lowercase()?.takeIf { it.isNotEmpty() } ?: relay.refuse(400, "room is missing.")
        closed[name]?.let { relay.refuse(403, it, mapOf("code" to "closed")) }
        val r = rooms.getOrPut(name) { Room(name) }
        val main = rooms[main(name)] ?: r
        if (main.host == null) main.host = call.principal
        val who = relay.displayName(call.principal)
        if (main.lobbyMode != "off" && call.principal != main.host && call.principal !in main.cohosts) {
            val wait = call.body["wait"] as? String ?: relay.refuse(403, "Wait in the lobby.", mapOf("code" to "lobby"))
            val w = waits[wait] ?: Waiting(wait, main.name, call.principal, who, now())
                .also { waits[wait] = it; stageChanged(main.name, "lobby", call.principal) }
            when (w.state) {
                "denied" -> relay.refuse(403, "The host did not let you in.", mapOf("code" to "lobby_denied"))
                "waiting" -> relay.refuse(403, "Wait in the lobby.", mapOf("code" to "lobby"))
            }
            waits.remove(wait)
            stageChanged(main.name, "lobby_admit", call.principal)
        }
        val seat = Seat("p" + Pki.randomHex(6), name, call.principal, call.device, who)
        val members = room(name).map(::member)
        seats[seat.peer] = seat
        r.names[seat.principal] = who
        r.joins.getOrPut(seat.principal) { ArrayList() }.add(mutableListOf(now()))
        room(name).filter { it !== seat }.forEach { push(it, mapOf("type" to "join", "peer" to seat.peer, "name" to who, "principal" to seat.principal)) }
        val large = call.body["large"] == true || main.large || r.callers.isNotEmpty()
        mapOf(
            "peer" to seat.peer, "ice" to mapOf("iceServers" to emptyList<Any>()), "rseq" to r.rseq,
            "options" to mapOf("late_history" to r.lateHistory), "chat_stay" to r.stay,
            "chat" to r.lines.filter { it["kind"] == "chat" }.map { HashMap(it) },
            "recording" to r.recordings.filterValues { it.on }.keys.toList(), "admission_pending" to false, "members" to members, "phone" to phoneOf(r),
            "media" to if (large) "sfu" else "mesh", "e2ee" to mapOf("required" to main.e2ee), "stage" to stageOf(name),
        )
    }

    /** Takes [s] out of its room; the others hear it leave. */
    private fun drop(s: Seat) {
        seats.remove(s.peer)
        rooms[s.room]?.joins?.get(s.principal)?.lastOrNull()?.takeIf { it.size == 1 }?.add(now())
        room(s.room).forEach { push(it, mapOf("type" to "leave", "peer" to s.peer)) }
        lock.notifyAll()
    }

    private fun member(s: Seat): Map<String, Any?> = mapOf("peer" to s.peer, "name" to s.name, "principal" to s.principal, "weak" to false)

    // ── Events ───────────────────────────────────────────────────────────────────────────

    /** A seat's events after `after`, held open (up to `hold` seconds, 25 by default) while there are none. */
    private fun events(call: RelayCall): Map<String, Any?> = synchronized(lock) {
        val s = seatOf(call) ?: relay.refuse(410, "Your seat is gone.")
        val after = call.query["after"]?.toLongOrNull() ?: 0
        val end = System.currentTimeMillis() + 1000 * (call.query["hold"]?.toLongOrNull() ?: 25)
        fun fresh() = s.queue.filter { (it["seq"] as Long) > after }
        while (fresh().isEmpty() && seats[s.peer] === s && !s.left && System.currentTimeMillis() < end) {
            lock.wait(maxOf(1, end - System.currentTimeMillis()))
        }
        if (fresh().isEmpty() && (seats[s.peer] !== s || s.left)) relay.refuse(410, "Your seat is gone.")
        mapOf("events" to fresh())
    }

    private fun push(s: Seat, event: Map<String, Any?>) {
        s.seq += 1
        s.queue += event + ("seq" to s.seq)
        lock.notifyAll()
    }

    private fun lobbyWait(call: RelayCall): Map<String, Any?> = synchronized(lock) {
        val w = waits[call.query["wait"]]?.takeIf { it.principal == call.principal } ?: relay.refuse(404, "No such lobby ticket.")
        val end = System.currentTimeMillis() + 25_000
        while (w.state == "waiting" && waits[w.wait] === w && System.currentTimeMillis() < end) lock.wait(maxOf(1, end - System.currentTimeMillis()))
        mapOf("state" to w.state)
    }

    // ── The stage ────────────────────────────────────────────────────────────────────────

    private fun stage(call: RelayCall): Map<String, Any?> = synchronized(lock) {
        val s = seat(call)
        val r = rooms.getValue(main(s.room))
        val action = call.body["action"] as? String ?: relay.refuse(400, "action is missing.")
        val target = (call.body["target"] as? String)?.let { seats[it] }
        fun targeted(): Seat = target?.takeIf { main(it.room) == r.name && !it.left } ?: relay.refuse(404, "No such person in this room.")
        val hostOnly = action !in setOf("hand_raise", "hand_lower", "request") && !action.startsWith("control_") &&
            !(action == "stop" && r.presenter === s)
        if (hostOnly && s.principal != r.host && s.principal !in r.cohosts) relay.refuse(403, "Only the host can do that.")
        fun presenting() { if (r.presenter !== s) relay.refuse(403, "Only the presenter can do that.") }
        val b = r.breakout
        when (action) {
            "request" -> if (s !in r.asking) r.asking += s
            "deny" -> r.asking -= targeted()
            "grant" -> targeted().let { t -> r.asking -= t; r.presenter = t; r.controller = null; r.controlAsking.clear() }
            "stop" -> { r.presenter = null; r.controller = null; r.controlAsking.clear() }
            "control_request" -> (r.presenter ?: relay.refuse(409, "Nobody is presenting.")).let { if (s.peer !in r.controlAsking) r.controlAsking += s.peer }
            "control_cancel" -> { r.controlAsking -= s.peer; if (r.controller == s.peer) r.controller = null }
            "control_grant" -> presenting().let { r.controlAsking -= targeted().peer; r.controller = targeted().peer }
            "control_deny" -> presenting().let { r.controlAsking -= targeted().peer }
            "control_take_back" -> presenting().let { r.controller = null }
            "mute" -> targeted().let { t -> push(t, mapOf("type" to "mute", "peer" to t.peer, "by" to s.name)) }
            "remove" -> targeted().let { t ->
                push(t, mapOf("type" to "removed", "name" to s.name))
                t.left = true
                room(t.room).forEach { push(it, mapOf("type" to "leave", "peer" to t.peer)) }
            }
            "spotlight" -> r.spotlight = target?.peer
            "cohost" -> (target?.principal ?: call.body["principal"] as? String)?.let { if (it !in r.cohosts) r.cohosts += it }
            "make_host" -> r.host = targeted().principal
            "hand_raise" -> if (r.hands.none { it["peer"] == s.peer }) r.hands += mapOf("peer" to s.peer, "name" to s.name)
            "hand_lower" -> r.hands.removeAll { it["peer"] == (target?.peer ?: s.peer) }
            "lobby_option" -> r.lobbyMode = call.body["mode"] as? String ?: "off"
            "lobby_deny" -> waits[call.body["target"] as? String]?.state = "denied"
            "breakout_plan" -> {
                @Suppress("UNCHECKED_CAST")
                val plan = (call.body["rooms"] as? List<Map<String, Any?>>).orEmpty()
                r.breakout = linkedMapOf("main" to r.name, "by" to s.principal, "open" to false, "can_return" to true,
                    "rooms" to plan.mapIndexed { i, p ->
                        mapOf("id" to (p["id"] as? String ?: "${r.name}-b${i + 1}"), "name" to p["name"], "members" to (p["members"] ?: emptyList<String>()))
                    }, "assign" to LinkedHashMap<String, String>())
            }
            "breakout_open", "breakout_start" -> (b ?: relay.refuse(409, "Plan the breakout rooms first.")).let {
                it["open"] = true
                (call.body["minutes"] as? Number)?.let { m -> it["ends_at"] = now() + 60 * m.toDouble() }
            }
            "breakout_move" -> {
                val who = (call.body["target"] ?: call.body["principal"]) as? String ?: relay.refuse(400, "target is missing.")
                @Suppress("UNCHECKED_CAST")
                ((b ?: relay.refuse(409, "There are no breakout rooms."))["assign"] as MutableMap<String, String>)[who] =
                    call.body["room"] as? String ?: relay.refuse(400, "room is missing.")
            }
            "breakout_message" -> (b ?: relay.refuse(409, "There are no breakout rooms."))["message"] =
                mapOf("text" to call.body["text"], "ts" to now(), "name" to s.name)
            "breakout_close" -> (b ?: relay.refuse(409, "There are no breakout rooms."))["open"] = false
            else -> relay.refuse(400, "No such stage action.")
        }
        stageChanged(r.name, action, s.principal)
        lock.notifyAll()
        mapOf("ok" to true, "stage" to stageOf(r.name))
    }

    /** The stage of [name] (a breakout room shows its main room's). */
    private fun stageOf(name: String): Map<String, Any?> {
        val r = rooms[main(name)] ?: return emptyMap()
        val lobby = waits.values.filter { it.room == r.name && it.state == "waiting" }
            .map { mapOf("guest" to it.wait, "name" to it.name, "ts" to it.ts, "kind" to "member", "principal" to it.principal) }
        return mapOf("host" to r.host, "cohosts" to r.cohosts.toList(), "lobby" to lobby, "lobby_count" to lobby.size,
            "lobby_mode" to r.lobbyMode, "spotlight" to r.spotlight, "hands" to r.hands.toList(),
            "breakout" to r.breakout?.let { HashMap(it) }, "presenter" to r.presenter?.let(::member), "requests" to r.asking.map(::member),
            "control" to r.presenter?.let { mapOf("presenter" to it.peer, "controller" to r.controller, "requests" to r.controlAsking.toList()) })
    }

    /** Tells every seat in [name]'s main room and its breakout rooms the stage now. */
    private fun stageChanged(name: String, why: String, by: String) {
        val main = main(name)
        val stage = stageOf(main)
        seats.values.filter { main(it.room) == main && !it.left }.forEach { push(it, mapOf("type" to "stage", "stage" to stage, "why" to why, "by" to by)) }
    }

    /** The main room of [name]: `<main>-b<n>` is a breakout room of `<main>` while that has breakout rooms. */
    private fun main(name: String): String {
        val parent = name.substringBeforeLast("-b", "")
        val n = name.substringAfterLast("-b", "")
        return if (parent.isNotEmpty() && n.isNotEmpty() && n.all { it.isDigit() } && rooms[parent]?.breakout != null) parent else name
    }

    // ── Captions ─────────────────────────────────────────────────────────────────────────

    /** Stores one caption line of [s] and hands it to the others in the room, marked late when said 8 s or more before
     *  it came; the answer row. */
    private fun caption(s: Seat, line: Map<String, Any?>): MutableMap<String, Any?> {
        val text = line["text"] as? String
        if (text.isNullOrBlank()) return mutableMapOf("refused" to "The line is empty.")
        val r = rooms.getValue(s.room)
        r.rseq += 1
        val row = linkedMapOf<String, Any?>("id" to "c" + Pki.randomHex(6), "kind" to "caption", "text" to text, "from" to s.peer,
            "name" to s.name, "principal" to s.principal, "ts" to now(), "rseq" to r.rseq, "dur_ms" to line["dur_ms"],
            "late" to (((line["age_ms"] as? Number)?.toInt() ?: 0) >= 8000))
        r.lines += row
        room(s.room).filter { it !== s }.forEach { push(it, HashMap(row) + ("type" to "caption")) }
        return LinkedHashMap(row)
    }

    // ── Room polls ───────────────────────────────────────────────────────────────────────

    /** A poll in the room chat: create posts a chat line carrying it (the poll's id is the line's), vote and close change
     *  it and the room hears {type:"poll", id, poll}; the answer is the poll, with the caller's own choices as `mine`. */
    @Suppress("UNCHECKED_CAST")
    private fun roomPoll(call: RelayCall, op: String): Map<String, Any?> = synchronized(lock) {
        val s = seat(call); val r = rooms.getValue(s.room)
        fun strings(v: Any?) = (v as? List<*>).orEmpty().filterIsInstance<String>()
        if (op == "create") {
            val options = strings(call.body["options"]).filter { it.isNotBlank() }
            if (options.size < 2) relay.refuse(400, "A poll needs two options.")
            r.rseq += 1
            val id = "m" + Pki.randomHex(6)
            val poll = linkedMapOf<String, Any?>("id" to id, "question" to (call.body["question"] as? String ?: ""),
                "multiple" to (call.body["multiple"] == true), "anonymous" to (call.body["anonymous"] == true), "by" to s.principal,
                "options" to options.mapIndexed { i, t -> mapOf("id" to "${i + 1}", "text" to t, "votes" to 0L) }, "voters" to emptyMap<String, Any?>())
            val row = linkedMapOf<String, Any?>("id" to id, "kind" to "chat", "text" to poll["question"], "from" to s.peer, "name" to s.name,
                "principal" to s.principal, "ts" to now(), "rseq" to r.rseq, "poll" to poll)
            r.lines += row
            room(s.room).forEach { push(it, HashMap(row) + mapOf("type" to "chat", "poll" to HashMap(poll))) }
            return@synchronized mapOf("poll" to HashMap(poll), "id" to id, "rseq" to r.rseq)
        }
        val poll = r.lines.firstOrNull { it["id"] == call.body["id"] }?.get("poll") as? MutableMap<String, Any?> ?: relay.refuse(404, "No such poll.")
        if (poll["closed"] != null) relay.refuse(409, "This poll is closed.")
        if (op == "close") {
            if (poll["by"] != s.principal && s.principal != rooms.getValue(main(s.room)).host) relay.refuse(403, "Only the poll's author or the host can close it.")
            poll["closed"] = now()
        } else {
            relay.vote(poll, s.principal, strings(call.body["choices"]))
        }
        room(s.room).forEach { push(it, mapOf("type" to "poll", "id" to poll["id"], "poll" to HashMap(poll))) }
        mapOf("poll" to poll + ("mine" to strings((poll["voters"] as Map<String, Any?>)[s.principal])))
    }

    // ── Seats ────────────────────────────────────────────────────────────────────────────

    private fun room(name: String): List<Seat> = seats.values.filter { it.room == name && !it.left }

    /** The caller's seat, by the `peer` of its body or query, or null when it is gone. */
    private fun seatOf(call: RelayCall): Seat? =
        seats[(call.body["peer"] ?: call.query["peer"]) as? String]?.takeIf { it.principal == call.principal }

    private fun seat(call: RelayCall): Seat = seatOf(call)?.takeIf { !it.left } ?: relay.refuse(410, "Your seat is gone.")

    private fun host(call: RelayCall): Seat = seat(call).also {
        val r = rooms.getValue(main(it.room))
        if (it.principal != r.host && it.principal !in r.cohosts) relay.refuse(403, "Only the host can do that.")
    }

    private companion object {
        fun now(): Double = System.currentTimeMillis() / 1000.0
    }
}
