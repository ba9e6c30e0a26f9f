package com.selbelor.meet.captions

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import com.selbelor.meet.core.Defaults
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Catch-up for captions missed during a call: collects the gap, offers it,
 * and replays it until the listener is back to live.
 */
class CatchUpService(context: Context) {
    enum class State { live, offer, reading, delayed }

    /**
     * The application context avoids holding on to a shorter-lived context.
     */
    private val context: Context = context.applicationContext
    /**
     * SupervisorJob keeps the scope alive if one child fails. Main.immediate keeps state changes
     * on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Persisted default: what a drop starts with. */
    private val _preference = MutableStateFlow(
        CatchUpPreference.of(Defaults.standard.string(KEY_PREFERENCE))
            ?: CatchUpPreference.show
    )
    val preference: StateFlow<CatchUpPreference> = _preference.asStateFlow()
    /** Catch-up spoken rate: 1.0 to 2.0, persists. */
    private val _rate = MutableStateFlow(
        Defaults.standard.string(KEY_RATE)?.toDoubleOrNull() ?: 1.5
    )
    val rate: StateFlow<Double> = _rate.asStateFlow()
    /** Talking over catch-up stops it (barge-in). */
    private val _bargeIn = MutableStateFlow(
        Defaults.standard.flag(KEY_BARGE_IN, true)
    )
    val bargeIn: StateFlow<Boolean> = _bargeIn.asStateFlow()
    /** Where catch-up stands. */
    private val _state = MutableStateFlow(State.live)
    val state: StateFlow<State> = _state.asStateFlow()
    /** The buffer: every caption of the call (bounded by trimming). */
    private val _buffer = MutableStateFlow<List<CatchUpLine>>(emptyList())
    val buffer: StateFlow<List<CatchUpLine>> = _buffer.asStateFlow()
    /** Markers: captions that did not reach you. */
    private val _missedIDs = MutableStateFlow<Set<String>>(emptySet())
    val missedIDs: StateFlow<Set<String>> = _missedIDs.asStateFlow()
    /** The lines of the current offer (ids into buffer). */
    private val _offered = MutableStateFlow<List<String>>(emptyList())
    val offered: StateFlow<List<String>> = _offered.asStateFlow()
    /** The offer describes a late join rather than a drop. */
    private val _lateJoin = MutableStateFlow(false)
    val lateJoin: StateFlow<Boolean> = _lateJoin.asStateFlow()
    /** When the open gap started (null = no open gap). */
    private val _missingSince = MutableStateFlow<Instant?>(null)
    val missingSince: StateFlow<Instant?> = _missingSince.asStateFlow()
    /** When the current offer's auto-play fires. */
    private val _autoPlayAt = MutableStateFlow<Instant?>(null)
    val autoPlayAt: StateFlow<Instant?> = _autoPlayAt.asStateFlow()
    /** The caption being replayed right now (id). */
    private val _reading = MutableStateFlow<String?>(null)
    val reading: StateFlow<String?> = _reading.asStateFlow()
    /** The lines still to hear (ids, in buffer order). */
    private val _queue = MutableStateFlow<List<String>>(emptyList())
    val queue: StateFlow<List<String>> = _queue.asStateFlow()
    /** Lines heard so far in this round (for i of N). */
    private val _readCount = MutableStateFlow(0)
    val readCount: StateFlow<Int> = _readCount.asStateFlow()

    private var engine: CallEngine? = null
    private var captions: CaptionService? = null
    private var ticker: Job? = null
    private var ticks = 0

    fun setPreference(p: CatchUpPreference) { _preference.value = p; Defaults.standard.set(KEY_PREFERENCE, p.rawValue) }
    /**
     * The stored rate is clamped to 1.0..2.0 before it persists.
     */
    fun setRate(r: Double) { val v = min(max(r, 1.0), 2.0); _rate.value = v; Defaults.standard.set(KEY_RATE, v.toString()) }
    fun setBargeIn(on: Boolean) { _bargeIn.value = on; Defaults.standard.set(KEY_BARGE_IN, on.toString()) }

    fun attach(engine: CallEngine, captions: CaptionService) {
        this.engine = engine
        this.captions = captions
        // Route interception decides each caption's fate before it lands
        captions.route = { line -> route(line) }
        captions.onSpoken = { id, completed, catchUp -> spoken(id, completed, catchUp) }
        // A dropped live caption counts as missed
        captions.onDropped = { id -> mark(id, CaptionVerdict.missed) }
        val chainedJoin = engine.onJoined
        // Any handler installed earlier still runs, before this one.
        engine.onJoined = { chainedJoin?.invoke(); joined() }
        val chainedLeft = engine.onLeft
        engine.onLeft = { chainedLeft?.invoke(); left() }
        // Re-attaching replaces the loop, so only one ticker ever runs.
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                delay(100L)
                tick()
            }
        }
    }

    /** A new room, or a rejoin after rejoinKeep seconds, clears the buffer. */
    private var room = ""
    private var lastInCall: Instant? = null
    private var gapLateJoin = false

    private fun joined() {
        val e = engine ?: return
        // lastInCall is refreshed on every tick while joined, so this measures time since the call
        // was last seen, compared against 120 s.
        val recent = lastInCall?.let { seconds(it, Instant.now()) < rejoinKeep } ?: false
        val ownGap = e.room == room && recent
        if (!ownGap) resetForNewRoom()
        room = e.room
        lastInCall = Instant.now()
    }

    private fun left() {
        if (_state.value != State.live) goLive("left")
        // goLive runs first so an active catch-up is stopped and logged before the reset.
        resetForNewRoom()
        room = ""
        lastInCall = null
    }

    private fun resetForNewRoom() {
        captions?.stopCatchUp()
        restoreAudio()
        _buffer.value = emptyList()
        _missedIDs.value = emptySet()
        _offered.value = emptyList()
        openGap = mutableListOf()
        gapLateJoin = false
        _queue.value = emptyList()
        _reading.value = null
        _readCount.value = 0
        _state.value = State.live
        _lateJoin.value = false
        _missingSince.value = null
        _autoPlayAt.value = null
        offerAt = null
        cleanSince = null
        // true means no sweep of the live queue happens until the call has first been degraded.
        tookQueue = true
    }

    // ── Routing: decides how each incoming caption is handled ──

    private fun log(s: String) { engine?.model?.log?.invoke("catch-up: $s") }

    private fun seconds(from: Instant, to: Instant): Double =
        Duration.between(from, to).toNanos() / 1_000_000_000.0

    private fun route(l: CallEngine.ChatLine): CaptionRoute {
        // With no engine attached, every caption is read aloud.
        val e = engine ?: return CaptionRoute.readAloud
        val myEmail = (e.model?.identity?.value?.email?.lowercase() ?: "")
        // Your own captions count as heard. This check is skipped when no email is known.
        if (myEmail.isNotEmpty() && l.principal.lowercase() == myEmail) return CaptionRoute.heard
        // A repeated id is not buffered a second time. line() and mark() act on the last match.
        if (_buffer.value.any { it.id == l.id }) return CaptionRoute.heard // already buffered
        val line = CatchUpLine(
            id = l.id,
            name = l.name.ifEmpty { "Someone" },
            email = l.principal.lowercase(),
            text = l.text,
            speechMs = speechMs(l),
            at = Instant.now(),
            verdict = CaptionVerdict.pending,
        )
        // Catching up already: new speech joins the queue, never interrupts
        if (_state.value == State.delayed) {
            // The line joins the buffer as pending and goes to the end of the catch-up queue.
            append(line)
            _queue.value = _queue.value + line.id
            return CaptionRoute.held
        }
        val peer = e.peer(l.from)
        val hearing = peer?.hearing(e.level) ?: false
        // Live audio on a clean ear needs no marker: heard if you hear the
        // peer, read aloud otherwise.
        val onTheEar = l.sourceRaw == "live" && !l.late
            && (!hearing || (peer?.let { clean(it) } ?: true))
        if (onTheEar) {
            if (hearing) { append(line.copy(verdict = CaptionVerdict.live)); return CaptionRoute.heard }
            append(line)
            return CaptionRoute.readAloud
        }
        // Everything else did not reach you: it is missed and joins the gap.
        append(line.copy(verdict = CaptionVerdict.missed))
        // A missed-source line after joining late makes the gap a late join.
        if (l.sourceRaw == "missed" && e.joinedLate) gapLateJoin = true
        addToGap(line.id)
        return CaptionRoute.held
    }

    private fun append(line: CatchUpLine) {
        _buffer.value = _buffer.value + line
        if (line.verdict == CaptionVerdict.missed) _missedIDs.value = _missedIDs.value + line.id
    }

    // MARK: - Markers

    fun line(id: String) = _buffer.value.lastOrNull { it.id == id }

    private fun mark(id: String, v: CaptionVerdict) {
        val list = _buffer.value.toMutableList()
        val idx = list.indexOfLast { it.id == id }
        if (idx < 0) return
        list[idx] = list[idx].copy(verdict = v)
        _buffer.value = list
        if (v == CaptionVerdict.missed) {
            _missedIDs.value = _missedIDs.value + id
            // While catching up, a newly missed line is not collected into a new gap.
            if (_state.value != State.delayed) addToGap(id)
        } else {
            _missedIDs.value = _missedIDs.value - id
        }
    }

    // MARK: - The gap: which missed lines belong to one episode

    /** Missed captions of the episode still open. */
    private var openGap = mutableListOf<String>()
    private var cleanSince: Instant? = null
    /** The live queue has been taken since the call last turned clean. */
    private var tookQueue = true

    private fun addToGap(id: String) {
        if (id !in openGap) openGap.add(id)
        if (_missingSince.value == null) _missingSince.value = Instant.now()
    }

    // MARK: - Speaking

    private fun spoken(id: String, completed: Boolean, catchUp: Boolean) {
        if (catchUp) {
            // Reports for a line that is no longer the one being read are dropped, including
            // reports that arrive after pause or goLive.
            if (id != _reading.value) return
            _reading.value = null
            // An interrupted line is neither marked spoken nor counted. It has already left the
            // queue, so playback moves on to the next line.
            if (completed) {
                mark(id, CaptionVerdict.spoken)
                _readCount.value = _readCount.value + 1
            }
            playNext()
        } else {
            mark(id, if (completed) CaptionVerdict.spoken else CaptionVerdict.missed)
        }
    }

    // MARK: - The 100 ms tick: barge-in, then every 5th tick gap, offer timeout, auto-play, trim

    private fun degraded(e: CallEngine): Boolean =
        e.link.value == "reconnecting" || e.level == "text"
            || e.peers.value.any { !(it.connection == "connected" && it.hearing(e.level) && clean(it)) }

    private fun tick() {
        val e = engine ?: return
        if (!e.joined) return
        lastInCall = Instant.now()
        if (_state.value == State.delayed) checkBargeIn(e)
        // Barge-in is checked on every 100 ms tick. Gap, offer and trim work runs on every 5th
        // tick, about every 500 ms.
        if ((++ticks % 5) != 0) return
        val now = Instant.now()
        if (degraded(e)) {
            cleanSince = null
            // Any degraded check restarts the clean timer and arms a single sweep of the live
            // queue for when the call turns clean again.
            tookQueue = false
        } else {
            if (cleanSince == null) cleanSince = now
            if (!tookQueue) {
                tookQueue = true
                if (_state.value != State.delayed) {
                    // Live captions still queued when the call turned clean were missed.
                    for (id in captions?.takeLiveQueue() ?: emptyList()) mark(id, CaptionVerdict.missed)
                }
            }
            val since = cleanSince
            // A gap closes only after recoverAfter (4 s) of unbroken clean checks.
            if (since != null && seconds(since, now) >= recoverAfter && openGap.isNotEmpty()) {
                closeGap(now)
            }
        }
        if (openGap.isEmpty() && _missingSince.value != null) _missingSince.value = null

        // Offer expiry: auto-play if committed, quiet go-live otherwise.
        if (_state.value == State.offer) {
            val autoAt = _autoPlayAt.value
            val openedAt = offerAt
            if (autoAt != null) {
                if (now >= autoAt) play()
            } else if (openedAt != null && seconds(openedAt, now) >= offerTimeout) {
                goLive("offer not taken")
            }
        }
        trimBuffer(now)
    }

    private var offerAt: Instant? = null

    private fun closeGap(now: Instant) {
        // Lines that have since been marked spoken or live are left out of the offer. So are ids
        // already trimmed from the buffer, because line() returns null for them.
        val gap = openGap.filter { line(it)?.verdict == CaptionVerdict.missed }
        val lateGap = gapLateJoin
        openGap = mutableListOf()
        gapLateJoin = false
        _missingSince.value = null
        if (gap.isEmpty()) return
        val ms = gap.mapNotNull { line(it) }.sumOf { it.speechMs }
        // A gap with less than 3000 ms of speech is dropped without an offer. It has already been
        // cleared above.
        if (ms < offerMinSpeechMs) return
        when (_state.value) {
            State.live -> {
                if (_preference.value == CatchUpPreference.nothing) {
                    log("gap of ${gap.size} lines, ${ms / 1000} s; preference: do nothing")
                    return
                }
                // _offered must be set before canPlay is read, because canPlay sums the speech of
                // the offered lines.
                _offered.value = gap
                _lateJoin.value = lateGap
                _state.value = State.offer
                offerAt = now
                val canAutoPlay = _preference.value == CatchUpPreference.play && canPlay
                // When auto-play is committed, it fires 5 s after the offer opens.
                _autoPlayAt.value = if (canAutoPlay) now.plusMillis(5000L) else null
                tap() // haptic
                log("offer ${gap.size} lines, ${ms / 1000} s" +
                    (if (lateGap) " (late join)" else "") +
                    (if (_autoPlayAt.value != null) ", playing in 5 s" else ""))
            }
            // Open offers absorb the new gap.
            State.offer, State.reading -> {
                _offered.value = _offered.value + gap.filter { it !in _offered.value }
                // The timeout restarts only while the offer is still open.
                if (_state.value == State.offer) offerAt = now
                log("gap merged into the open offer, ${gap.size} lines")
            }
            State.delayed -> { /* nothing to offer while catching up */ }
        }
    }

    private fun tap() {
        try {
            val vb = context.getSystemService(Vibrator::class.java)
            vb?.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
        } catch (e: Exception) {
            // best-effort, no vibrator is fine
        }
    }

    private fun trimBuffer(now: Instant) {
        val age = now.minusSeconds(bufferAge)
        val list = _buffer.value
        var cut = 0
        // Buffer lines are appended in arrival order, so the oldest sit at the front. Trimming
        // from the front stops at the first line that is both recent enough and within the count
        // limit. Example: 2005 lines with none older than 1800 s gives cut = 5.
        while (cut < list.size && (list.size - cut > bufferMax || list[cut].at < age)) {
            cut++
        }
        if (cut == 0) return
        val dropped = list.take(cut).map { it.id }.toSet()
        _buffer.value = list.drop(cut)
        // Ids trimmed from the buffer also leave the missed set.
        _missedIDs.value = _missedIDs.value - dropped
    }

    // MARK: - Commands

    fun showList() {
        if (_state.value != State.offer) return
        _autoPlayAt.value = null
        _state.value = State.reading
    }

    fun play() {
        val cap = captions ?: return
        if (_state.value != State.offer && _state.value != State.reading) return
        if (_offered.value.isEmpty() && _queue.value.isEmpty()) return
        // Rebuild only from the offer screen or a fresh round, so a paused
        // round resumes where it stopped.
        if (_state.value == State.offer || (_queue.value.isEmpty() && _reading.value == null && _readCount.value == 0)) {
            _queue.value = _offered.value.filter { line(it)?.verdict != CaptionVerdict.spoken }
        }
        _state.value = State.delayed
        // Absorb the live queue and the live line in flight: they are missed
        // now and join the catch-up queue.
        val absorbed = cap.takeLiveQueue().toMutableList()
        // The live line in flight is placed ahead of the queued live lines.
        cap.currentLiveID?.let { absorbed.add(0, it) }
        val additions = _queue.value.toMutableList()
        // _state is already delayed here, so mark() records these lines as missed without pulling
        // them back into openGap.
        for (id in absorbed) {
            if (id !in additions) {
                mark(id, CaptionVerdict.missed)
                additions.add(id)
            }
        }
        cap.stopLiveReading()
        // Restore buffer (speaker) order.
        val order = HashMap<String, Int>()
        _buffer.value.forEachIndexed { i, l -> order[l.id] = i }
        // Sorting by buffer index restores speaker order. An id no longer in the buffer sorts as
        // index 0, at the front.
        _queue.value = additions.sortedBy { order[it] ?: 0 }
        _autoPlayAt.value = null
        // Duck the speaker and meter the mic for barge-in.
        loudFor = 0.0
        LucidAudioDevice.shared?.playoutGain = duckGain
        LucidAudioDevice.shared?.setMeterWanted(true)
        log("playing ${_queue.value.size} lines at ${rateWords(_rate.value)}")
        playNext()
    }

    private fun playNext() {
        val cap = captions ?: return
        // Only one catch-up line plays at a time.
        if (_state.value != State.delayed || _reading.value != null) return
        while (_queue.value.isNotEmpty()) {
            val id = _queue.value.first()
            _queue.value = _queue.value.drop(1)
            val l = line(id) ?: continue
            if (l.verdict == CaptionVerdict.spoken) continue
            _reading.value = id
            cap.playCatchUp(id, l.text, l.email, _rate.value)
            return
        }
        // An empty queue means the backlog is done and the service returns to live.
        goLive("caught up")
    }

    fun pause() {
        if (_state.value != State.delayed) return
        // In-flight line back to the head of the queue, so resume continues
        // in speaker order
        _reading.value?.let { _queue.value = listOf(it) + _queue.value }
        // _reading is cleared before stopCatchUp(). If stopping reports the line back through
        // spoken(), the id check there ignores it.
        _reading.value = null
        captions?.stopCatchUp()
        restoreAudio()
        // A paused round sits on the list, and play() resumes from the remaining queue.
        _state.value = State.reading // paused sits on the list
    }

    fun goLive(reason: String = "go live") {
        // A return to live is logged only when the state actually changed.
        val was = _state.value
        _queue.value = emptyList()
        _reading.value = null
        captions?.stopCatchUp()
        restoreAudio()
        _offered.value = emptyList()
        _autoPlayAt.value = null
        offerAt = null
        _readCount.value = 0
        _lateJoin.value = false
        _state.value = State.live
        if (was != State.live) log("live ($reason)")
    }

    private fun restoreAudio() {
        LucidAudioDevice.shared?.playoutGain = 1f
        LucidAudioDevice.shared?.setMeterWanted(false)
    }

    /**
     * Barge-in: while catch-up plays, the speaker is ducked; talking over it
     * for bargeInSeconds returns to live. A muted mic cannot barge in.
     */
    private var loudFor = 0.0

    private fun checkBargeIn(e: CallEngine) {
        // Off, muted or with nothing playing, the barge-in count resets.
        if (!_bargeIn.value || e.muted || _reading.value == null) { loudFor = 0.0; return }
        // Lower mic floor on an external route
        val threshold = if (e.externalRoute) 0.04f else 0.12f
        // On an external route, a live transcript in progress counts as speech too
        val speaking = e.externalRoute && !captions?.live?.value.isNullOrEmpty()
        val level = LucidAudioDevice.shared?.micLevel ?: 0f
        if (level > threshold || speaking) {
            // 0.1 s is added per tick, matching the 100 ms tick, so 0.6 s of barge-in takes six
            // loud ticks in a row. A single quiet tick resets the count.
            loudFor += 0.1
            if (loudFor >= bargeInSeconds) {
                goLive("barge-in")
            }
        } else {
            loudFor = 0.0
        }
    }

    // MARK: - Derived

    val offeredLines: List<CatchUpLine> get() = _offered.value.mapNotNull { line(it) }
    val offeredSpeechMs: Int get() = offeredLines.sumOf { it.speechMs }
    /** Speech-ms arriving per wall second over the last minute. */
    val talkDensity: Double get() {
        val cutoff = Instant.now().minusSeconds(60)
        // Example: 30000 ms of speech in the last minute gives a density of 0.5.
        return _buffer.value.filter { it.at >= cutoff }.sumOf { it.speechMs } / 60_000.0
    }
    /** Catch-up can plausibly ever reach live: small backlog and enough speed. */
    val canPlay: Boolean get() {
        if (offeredSpeechMs > playMaxGapMs) return false
        // Example: rate 1.5 and density 0.5 give a gain of 1.0, which is above minCatchUpGain
        // (0.2).
        return _rate.value - talkDensity > minCatchUpGain
    }
    val behindSeconds: Int get() {
        val remaining = listOfNotNull(_reading.value) + _queue.value
        // The whole-second result is truncated by integer division.
        return remaining.mapNotNull { line(it) }.sumOf { it.speechMs } / 1000
    }
    /** Null when the gain is too small: catch-up can never win. */
    val secondsToLive: Int? get() {
        val gain = _rate.value - talkDensity
        if (gain <= 0.05) return null
        // Example: 73 s behind at a gain of 0.7 gives about 104 s to live.
        return (behindSeconds / gain).roundToInt()
    }

    val capsuleText: String get() {
        val d = duration(offeredSpeechMs)
        return if (_lateJoin.value) "Joined late: $d" else "Missed $d"
    }

    val offerText: String get() {
        val d = duration(offeredSpeechMs)
        if (_lateJoin.value) return "You joined late: $d was said before you."
        val names = offeredLines.map { it.name }.distinct()
        val who = when (names.size) {
            0 -> "the call"
            1 -> names[0]
            else -> names.dropLast(1).joinToString(", ") + " and " + names.last()
        }
        return "You missed $d from $who."
    }

    /** "Catching up 2 of 5 (1.5x), 73 s behind, about 104 s to live". */
    val delayedText: String get() {
        val total = _readCount.value + (if (_reading.value == null) 0 else 1) + _queue.value.size
        // pos is at least 1 and never above total.
        val pos = min(_readCount.value + 1, max(total, 1))
        val base = "Catching up $pos of ${max(total, 1)} (${rateWords(_rate.value)}), $behindSeconds s behind"
        val live = secondsToLive
        return if (live != null) "$base, about $live s to live" else base
    }

    companion object {
        const val autoPlayDelay = 5.0
        const val bargeInSeconds = 0.6
        const val bufferAge = 1800L
        const val bufferMax = 2000
        const val cleanLoss = 0.05
        const val cleanSamples = 2
        const val duckGain = 0.15f
        const val lateAgeMs = 8000
        const val minCatchUpGain = 0.2
        const val offerMinSpeechMs = 3000
        const val offerTimeout = 90.0
        const val playMaxGapMs = 600000
        const val recoverAfter = 4.0
        const val rejoinKeep = 120.0
        const val wordsPerSecond = 2.5

        /** Curated speeds. */
        val rates = listOf(1.0, 1.25, 1.5, 1.75, 2.0)

        /** Clean = the last two loss samples were at most cleanLoss. */
        private fun clean(p: CallEngine.CallPeer): Boolean =
            p.rawLoss.takeLast(cleanSamples).all { it <= cleanLoss }

        fun speechMs(l: CallEngine.ChatLine): Int {
            // A positive measured duration takes priority over the word estimate.
            l.durMs?.takeIf { it > 0 }?.let { return it }
            val words = l.text.split(Regex("\\s+")).count { it.isNotEmpty() }
            // Example: 10 words at 2.5 words per second is 4000 ms. Empty text counts as one word,
            // 400 ms.
            return (max(words, 1) / wordsPerSecond * 1000).toInt()
        }

        fun duration(ms: Int): String {
            // Anything under one second shows as 1 s. 90 s rounds to "2 min".
            val s = max(1, (ms / 1000.0).roundToInt())
            if (s < 60) return "$s s"
            val m = (s / 60.0).roundToInt()
            return "$m min"
        }

        fun rateWords(r: Double): String {
            // %g gives six significant digits, so 1.5 becomes "1.50000" and then "1.5x", and 2.0
            // becomes "2x". Exponent forms are kept as they are.
            val s = "%g".format(Locale.ROOT, r)
            val clean = if (s.contains('.') && !s.contains('e')) s.trimEnd('0').trimEnd('.') else s
            return "${clean}x"
        }

        @Volatile
        private var installed: CatchUpService? = null

        /** Set by MeetingsSlice.install before first touch. */
        val shared: CatchUpService
            get() = installed ?: error("MeetingsSlice.install was not called")

        fun install(service: CatchUpService) { installed = service }

        private const val KEY_PREFERENCE = "catchup.preference"
        private const val KEY_RATE = "catchup.rate"
        private const val KEY_BARGE_IN = "catchup.bargeIn"
    }
}
