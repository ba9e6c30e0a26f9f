package com.selbelor.meet.notes

import com.selbelor.meet.captions.CallEngine
import com.selbelor.meet.core.localizedDescription
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The log of meetings. Lines and participants are taken from an attached [CallEngine] while a
 * call is open, or added by hand to an in-room record, and every record is saved through
 * [MeetingStore].
 *
 * One meeting is open at a time: opening a new one closes the one before it.
 */
class MeetingLog {

    private var engine: CallEngine? = null

    private val _meetings = MutableStateFlow<List<MeetingRecord>>(emptyList())
    val meetings: StateFlow<List<MeetingRecord>> = _meetings.asStateFlow()

    /** The call being taken down right now; null when no call is. */
    private val _current = MutableStateFlow<MeetingRecord?>(null)
    val current: StateFlow<MeetingRecord?> = _current.asStateFlow()

    private val _lastError = MutableStateFlow("")
    val lastError: StateFlow<String> = _lastError.asStateFlow()

    /** Line ids already set down, so no line is recorded twice. */
    private var seen = mutableSetOf<String>()
    private val subscriptions = mutableListOf<Job>()

    fun reload() {
        val openId = _current.value?.takeIf { it.isInRoom }?.id
        _meetings.value = closeUnfinished(MeetingStore.loadMeetings().filterNot { it.id == openId })
    }

    fun attach(engine: CallEngine, scope: CoroutineScope) {
        this.engine = engine

        // Chain onto the callbacks already set on the engine.
        val onJoined = engine.onJoined
        engine.onJoined = { onJoined?.invoke(); joined() }
        val onLeft = engine.onLeft
        engine.onLeft = { onLeft?.invoke(); finish() }
        val onCaption = engine.onCaption
        engine.onCaption = { line ->
            onCaption?.invoke(line)
            absorb(listOf(line))
        }

        subscriptions.forEach { it.cancel() }
        subscriptions.clear()
        subscriptions += scope.launch { engine.lines.collect { absorb(it) } }
        subscriptions += scope.launch { engine.peers.collect { addParticipants(it.map { p -> p.name }) } }
        subscriptions += scope.launch { engine.link.collect { if (it == "idle") finish() } }

        if (engine.joined) joined()
    }

    private fun joined() {
        val engine = engine ?: return
        // An open in-room record, or a call in another room, is closed first.
        if (_current.value?.isInRoom == true) finishInRoom()
        if (_current.value?.room != engine.room) finish(absorbing = false)
        if (_current.value == null) {
            seen = mutableSetOf()
            _current.value = MeetingRecord(
                id = UUID.randomUUID().toString().uppercase(),
                room = engine.room, started = engine.joinedAt ?: Instant.now(),
                ended = null, participants = emptyList(), lines = emptyList(),
                notes = null, asked = emptyList()
            )
            engine.model?.identity?.value?.name?.takeIf { it.isNotEmpty() }
                ?.let { addParticipants(listOf(it)) }
        }
        absorb(engine.lines.value)
        addParticipants(engine.peers.value.map { it.name })
    }

    /** A name seen on the call is part of it even when nobody happened to speak. */
    private fun addParticipants(names: List<String>) {
        if (!callOpen) return
        val current = _current.value ?: return
        val people = current.participants.toMutableList()
        var changed = false
        for (name in names) {
            val personName = name.trim()
            if (personName.isNotEmpty() && personName !in people) { people += personName; changed = true }
        }
        if (changed) _current.value = current.copy(participants = people)
    }

    private val callOpen: Boolean get() = _current.value?.isInRoom == false

    /** One place a line is set down, always behind the de-dupe set. */
    private fun absorb(lines: List<CallEngine.ChatLine>) {
        if (!callOpen) return
        val current = _current.value ?: return
        val me = engine?.model?.identity?.value
        val myEmail = me?.email?.lowercase() ?: ""
        val fallbackName = me?.name ?: ""

        // Lines dated more than 15 minutes before the call started are not taken.
        val floor = current.started.minusSeconds(15 * 60)

        val merged = current.lines.toMutableList()
        val people = current.participants.toMutableList()
        var changed = false
        for (line in lines) {
            if (line.kind != "chat" && line.kind != "caption") continue
            // Each line is taken once, by id.
            if (line.id in seen) continue
            val text = line.text.trim()
            // Timestamps above 1e12 are in milliseconds.
            val at = SwiftDate.instant(if (line.ts > 1_000_000_000_000.0) line.ts / 1000.0 else line.ts)
            if (text.isEmpty() || at < floor) continue

            seen.add(line.id)
            val ownCaption = line.kind == "caption" && line.name == "You"
            val mine = ownCaption || (myEmail.isNotEmpty() && line.principal.lowercase() == myEmail)
            val name = if (mine) (if (ownCaption) fallbackName else line.name.ifEmpty { fallbackName }).ifEmpty { "You" }
            else line.name.ifEmpty { "Someone" }
            merged += MeetingRecord.Line(line.id, line.kind, name, mine, text, at)
            if (!mine && line.name.isNotEmpty() && name !in people) people += name
            changed = true
        }
        if (changed) _current.value = current.copy(lines = merged, participants = people)
    }

    private fun finish(absorbing: Boolean = true) {
        if (!callOpen) return
        var closing = _current.value ?: return
        val engine = engine
        // One more read of the engine's lines before the call is closed.
        if (absorbing && engine != null) {
            absorb(engine.lines.value)
            closing = _current.value ?: closing
        }
        _current.value = null
        seen = mutableSetOf()
        save(closing.copy(ended = Instant.now(), lines = closing.lines.sortedBy { it.at }))
    }

    // In-room records.

    private var unsaved = 0

    /** Opens a new in-room record, closing any open call or in-room record first. */
    fun startInRoom(title: String, location: String, people: List<String>, at: Instant = Instant.now()) {
        if (callOpen) finish(absorbing = false)
        if (_current.value?.isInRoom == true) finishInRoom()
        val participants = people.map { it.trim() }.filter { it.isNotEmpty() }.distinct().toMutableList()
        val record = MeetingRecord(
            id = UUID.randomUUID().toString().uppercase(),
            room = "", started = at, ended = null, participants = participants,
            lines = emptyList(), notes = null, asked = emptyList(), kind = "room",
            title = title.trim(), location = location.trim()
        )
        _current.value = record
        unsaved = 0
        persist(record)
    }

    /** Adds a line to the open in-room record. Notes are saved at once, other lines
     *  every [inRoomSaveEvery] lines. */
    fun addInRoom(text: String, kind: String = "room", at: Instant = Instant.now()) {
        val current = _current.value ?: return
        if (!current.isInRoom) return
        val body = text.trim()
        if (body.isEmpty()) return
        val name = if (kind == "note") "Lucid Meet" else "Room"
        _current.value = current.copy(
            lines = current.lines + MeetingRecord.Line(
                id = UUID.randomUUID().toString().uppercase(), kind = kind,
                name = name, mine = false, text = body, at = at
            )
        )
        unsaved += 1
        if (kind == "note" || unsaved >= 10) { persist(_current.value ?: return); unsaved = 0 }
    }

    private fun persist(r: MeetingRecord) {
        try {
            MeetingStore.saveMeeting(r)
        } catch (e: Exception) {
            _lastError.value = "This meeting could not be saved: ${e.localizedDescription}"
        }
    }

    /** Closes and saves the open in-room record; returns its id, or null when none is open. */
    fun finishInRoom(at: Instant = Instant.now()): String? {
        val current = _current.value ?: return null
        if (!current.isInRoom) return null
        _current.value = null
        unsaved = 0
        save(current.copy(ended = at, lines = current.lines.sortedBy { it.at }))
        return current.id
    }

    /** The open record as it stands, with its lines sorted by time. */
    fun liveRecord(): MeetingRecord? {
        var current = _current.value ?: return null
        val engine = engine
        if (callOpen && engine != null) {
            absorb(engine.lines.value)
            current = _current.value ?: current
        }
        return current.copy(lines = current.lines.sortedBy { it.at })
    }

    fun record(id: String): MeetingRecord? = _meetings.value.firstOrNull { it.id == id }

    fun save(r: MeetingRecord) {
        try {
            MeetingStore.saveMeeting(r)
            _lastError.value = ""
        } catch (e: Exception) {
            _lastError.value = "This meeting could not be saved: ${e.localizedDescription}"
        }

        val updated = _meetings.value.toMutableList()
        val index = updated.indexOfFirst { it.id == r.id }
        if (index >= 0) updated[index] = r else updated.add(r)
        _meetings.value = updated.sortedByDescending { it.started }
    }

    fun delete(id: String) {
        MeetingStore.deleteMeeting(id)
        _meetings.value = _meetings.value.filterNot { it.id == id }
    }

    /** Adds an asked item to a saved meeting, or to the open one when [toMeeting] is null. */
    fun addAsked(a: MeetingRecord.Asked, toMeeting: String?) {
        if (toMeeting != null) {
            val r = record(toMeeting) ?: return; save(r.copy(asked = r.asked + a)); return
        }
        _current.value?.let { _current.value = it.copy(asked = it.asked + a) }
    }

    fun setNotes(notes: MeetingRecord.Notes, forMeeting: String) {
        val r = record(forMeeting) ?: return
        save(r.copy(notes = notes))
    }

    companion object {
        /** How many seconds before the call's start a line may be dated and still be taken. */
        private const val chatLead = 15L * 60

        /** In-room lines are saved every this many lines. */
        const val inRoomSaveEvery = 10

        val shared: MeetingLog by lazy { MeetingLog() }

        /** An in-room record saved without an end was left open when the app closed;
         *  it is closed at its last line. */
        private fun closeUnfinished(list: List<MeetingRecord>) = list.map { r ->
            if (!r.isInRoom || r.ended != null) return@map r
            val last = r.lines.maxByOrNull { it.at }?.at ?: r.started
            val closed = r.copy(
                ended = last,
                lines = r.lines + MeetingRecord.Line(
                    UUID.randomUUID().toString().uppercase(), "note", "Lucid Meet", false,
                    "The recording stopped here: Lucid Meet was closed while it recorded.", last
                )
            )
            try { MeetingStore.saveMeeting(closed) } catch (_: Exception) {}
            closed
        }
    }

    init {
        // Load the saved meetings, closing any left unfinished.
        _meetings.value = closeUnfinished(MeetingStore.loadMeetings())
    }
}
