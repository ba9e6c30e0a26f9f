/*
 * Runs captions for a call in both directions. Outgoing: while the engine allows it, a SpeechTask
 * receives audio through the audio device's microphone listener. Final results and a 200 ms ticker
 * cut the text into segments, which flush hands to the engine and puts in an outbox, and one
 * coroutine drains the outbox to the relay in batches, with backoff. Incoming: caption lines from
 * other peers are routed and queued as utterances, then read one at a time, with ElevenLabs when a
 * key and a mapped voice exist and with TextToSpeech otherwise. While speaking, refresh pauses
 * recognition so read-aloud speech is not captioned back, and attach must run before any of this
 * starts.
 */
package com.selbelor.meet.captions

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.core.content.ContextCompat
import com.selbelor.meet.core.Defaults
import com.selbelor.meet.core.JSONSerialization
import com.selbelor.meet.core.ServiceSession
import com.selbelor.meet.core.dicts
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.core.str
import java.io.File
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Reads [key] as a boolean flag; anything but "true" or "false" gives [fallback]. */
fun Defaults.flag(key: String, fallback: Boolean): Boolean {
    val value = string(key)
    // Only the exact lowercase strings count, so a missing key or any other spelling gives the
    // fallback.
    if (value == "true") return true
    if (value == "false") return false
    return fallback
}

/**
 * Captions for a call: what you say is recognized and sent through the call as captions,
 * and captions from others are read aloud, with ElevenLabs when a key and a voice are set
 * and with the phone's own voice otherwise. [CaptionRoute] decides which incoming captions
 * are read aloud.
 */
class CaptionService(context: Context) {
    /**
     * The application context, so the service never holds an activity.
     */
    private val context: Context = context.applicationContext
    /**
     * Ticker, drain and ElevenLabs jobs run on the main thread, and the SupervisorJob keeps one
     * failing job from cancelling the others.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Posts TextToSpeech and MediaPlayer callbacks back to the main thread, where the speaking
     * state is kept.
     */
    private val main: Handler = Handler(Looper.getMainLooper())

    /**
     * Set by attach. While it is null, refresh reports "Not attached." and nothing listens, sends
     * or reads.
     */
    private var engine: CallEngine? = null
    /** Whether we are in a call. */
    private var inCall = false

    // ---- outgoing settings -------------------------------------------------

    data class Language(val id: String, val name: String) {
    }

    /**
     * Defaults to on when the stored flag is missing or malformed.
     */
    private val _enabled = MutableStateFlow(Defaults.standard.flag("captions.enabled", true))
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    private val _localeID = MutableStateFlow(Defaults.standard.string("captions.locale") ?: "en-US")
    val localeID: StateFlow<String> = _localeID.asStateFlow()

    /** email -> ElevenLabs voice id. */
    private val _voiceMap = MutableStateFlow(loadVoiceMap())
    val voiceMap: StateFlow<Map<String, String>> = _voiceMap.asStateFlow()
    /** ElevenLabs model used for reading aloud. */
    var elevenModel: String = "eleven_turbo_v2_5"

    // ---- published state ---------------------------------------------------

    private val _status = MutableStateFlow("Captions are off until a call starts.")
    val status: StateFlow<String> = _status.asStateFlow()
    private val _live = MutableStateFlow("")
    val live: StateFlow<String> = _live.asStateFlow()
    private val _sent = MutableStateFlow(0)
    val sent: StateFlow<Int> = _sent.asStateFlow()
    private val _received = MutableStateFlow(0)
    val received: StateFlow<Int> = _received.asStateFlow()
    private val _lastDelayMs = MutableStateFlow<Int?>(null)
    val lastDelayMs: StateFlow<Int?> = _lastDelayMs.asStateFlow()
    private val _speaking = MutableStateFlow(false)
    val speaking: StateFlow<Boolean> = _speaking.asStateFlow()
    /**
     * This is recognizer availability, not a permission. It is read again on join, in
     * requestPermissions and in activate.
     */
    private val _speechAuthorized = MutableStateFlow(SpeechRecognizer.isRecognitionAvailable(context))
    val speechAuthorized: StateFlow<Boolean> = _speechAuthorized.asStateFlow()
    private val _micAuthorized = MutableStateFlow(micGranted())
    val micAuthorized: StateFlow<Boolean> = _micAuthorized.asStateFlow()
    private val _voices = MutableStateFlow<List<ElevenVoice>>(emptyList())
    val voices: StateFlow<List<ElevenVoice>> = _voices.asStateFlow()
    /** Number of captions still waiting to be sent. */
    private val _outboxCount = MutableStateFlow(0)
    val outboxCount: StateFlow<Int> = _outboxCount.asStateFlow()
    /** True while the speaker is reading a catch-up caption rather than a live one. */
    private val _catchUpSpeaking = MutableStateFlow(false)
    val catchUpSpeaking: StateFlow<Boolean> = _catchUpSpeaking.asStateFlow()

    // ---- recognition -------------------------------------------------------

    /** Tags each recognition request so a stale callback from a restarted request is ignored. */
    private var generation = 0
    /**
     * The last SpeechSupport result. startRecognition uses it only while supportLocale equals the
     * chosen locale.
     */
    private var support: SpeechSupport? = null
    private var supportLocale = ""
    /**
     * Keeps loadSupport to one check at a time.
     */
    private var supportLoading = false
    /**
     * Read by the microphone listener for every buffer. It holds the task that receives audio and
     * is cleared before a task is cancelled.
     */
    private val currentTask = AtomicReference<SpeechTask?>(null)
    private var task: SpeechTask? = null
    /**
     * Whether the microphone listener and capture are installed on the audio device. They stay
     * installed across request restarts until stopRecognition.
     */
    private var tapInstalled = false
    /** When the current recognition request began. */
    private var taskStarted: Instant = Instant.now()
    /** When the text last changed. */
    private var lastChange: Instant = Instant.now()

    /** What is currently on screen but not yet sent. */
    private var pending: String = ""
    /**
     * Set when a segment's first text arrives. It is null while nothing is pending, and flush then
     * sends a duration of 0.
     */
    private var segmentStarted: Instant? = null

    private var ticker: Job? = null

    // ---- relay drain and incoming ------------------------------------------

    /** A caption that is on screen but has not yet reached the relay. */
    private class Outgoing(
            val localID: String,
            val text: String,
            val endedAt: Instant,
            val durMs: Int,
            var cseq: Int? = null,
            var peer: String = "",
            /** The room it was said in, so it reaches that room and no other. */
            val room: String
    ) {
    }

    /** Captions waiting for the relay, oldest first. */
    private val outbox: MutableList<Outgoing> = mutableListOf()
    /**
     * The single drain coroutine. sendOutbox starts a new one only when none is active.
     */
    private var outboxTask: Job? = null

    // ---- speech ------------------------------------------------------------

    private var tts: TextToSpeech? = null

    /**
     * TextToSpeech starts asynchronously. Its result is posted to main, and a read asked for
     * before then waits in waitingLocal and runs once the engine is ready or has failed.
     */
    init {
        tts = TextToSpeech(this.context) { result ->
            main.post {
                ttsReady = result == TextToSpeech.SUCCESS
                ttsFailed = !ttsReady
                // Installed once the engine is up, so onDone, onError and onStop reach localEnded.
                tts?.setOnUtteranceProgressListener(SynthListener())
                val waiting = waitingLocal
                if (waiting != null) {
                    waitingLocal = null
                    waiting()
                }
            }
        }
    }

    private var ttsReady = false
    private var ttsFailed = false
    private var waitingLocal: (() -> Unit)? = null
    /** Bumped for each utterance, so a late ElevenLabs result for an earlier one is dropped. */
    private var speakToken = 0
    /**
     * The MediaPlayer for the ElevenLabs read in progress. Its callbacks compare against this
     * field, so events from a released player are ignored.
     */
    private var player: MediaPlayer? = null
    /**
     * The utterance being read. Its catchUp flag decides whether stopLiveReading or stopCatchUp
     * may stop it.
     */
    private var current: Utterance? = null
    /**
     * The id of the TextToSpeech utterance in progress. localEnded ignores callbacks carrying any
     * other id.
     */
    private var localUtterance: String? = null

    /** The id of the live caption being read now, if any. */
    val currentLiveID: String?
        get() = current?.takeIf { !it.catchUp }?.id

    /**
     * Stops only a live read. The queue is untouched, and finishedSpeaking goes on to the next
     * item.
     */
    fun stopLiveReading() {
        val c = current
        if (c != null && !c.catchUp) stopCurrent()
    }
    /**
     * Removes and returns the ids of queued live captions and keeps catch-up items. For example, a
     * queue of [live a, catch-up b, live c] returns [a, c] and leaves [b].
     */
    fun takeLiveQueue(): List<String> {
        val out = queue.filter { !it.catchUp }.map { it.id }
        queue.removeAll { !it.catchUp }
        return out
    }
    /**
     * Catch-up items go behind everything already queued and carry their own rate. The limit in
     * incoming drops only live items, so catch-up items are never dropped there.
     */
    fun playCatchUp(id: String, text: String, email: String, rate: Double) {
        queue.add(Utterance(id, text, email.lowercase(), 0.0, rate, true))
        if (!_speaking.value) speakNext()
    }
    /**
     * Clears queued catch-up items and stops one that is playing. Live items stay queued.
     */
    fun stopCatchUp() {
        queue.removeAll { it.catchUp }
        val playing = current
        if (playing != null && playing.catchUp) stopCurrent()
    }
    /**
     * Optional chooser for incoming lines. A null result falls back to the hearing check in
     * incoming.
     */
    var route: ((CallEngine.ChatLine) -> CaptionRoute?)? = null
    /**
     * Called with the utterance id, whether it was read to the end, and whether it was a catch-up
     * item.
     */
    var onSpoken: ((String, Boolean, Boolean) -> Unit)? = null
    /** Called with the id of a live caption dropped because too many were waiting. */
    var onDropped: ((String) -> Unit)? = null

    /**
     * Utterances waiting to be read, in order. speakNext takes from the front.
     */
    private val queue: MutableList<Utterance> = mutableListOf()

    /** Senders already announced as read with the phone's own voice. */
    private val thirdPartyTold: MutableSet<String> = mutableSetOf()

    // ---- lifecycle ---------------------------------------------------------

    fun setEnabled(on: Boolean) {
        _enabled.value = on
        // Stored as the exact strings that flag reads back.
        Defaults.standard.set("captions.enabled", if (on) "true" else "false")
        refresh()
    }

    fun setLocaleID(id: String) {
        _localeID.value = id
        Defaults.standard.set("captions.locale", id)
        // The running request is for the old language. Stopping it lets refresh start a new one,
        // which first checks support for the new locale.
        stopRecognition()
        refresh()
    }

    fun setVoice(email: String, voice: String?) {
        val map = _voiceMap.value.toMutableMap()
        // A null or empty voice removes the mapping, so that person is read with a phone voice.
        if (voice == null || voice.isEmpty()) map.remove(email)
        else map.put(email, voice)
        _voiceMap.value = map
        // Saved as a JSON object, which loadVoiceMap reads back at start-up.
        Defaults.standard.set("captions.voices", JSONSerialization.string(map))
    }

    /** Hooks into the call, keeping the hooks that were already set and running them first. */
    fun attach(engine: CallEngine) {
        // Each hook is wrapped rather than replaced, and the hook that was there before runs
        // first.
        this.engine = engine
        val onJoined = engine.onJoined
        // On join, recognition availability and the permission are read again and the ticker
        // starts. Unsent captions from other rooms are dropped, and the rest are drained.
        engine.onJoined = {
            onJoined?.invoke()
            inCall = true
            startTicker()
            _speechAuthorized.value = SpeechRecognizer.isRecognitionAvailable(context)
            _micAuthorized.value = micGranted()
            refresh()
            val room = this.engine?.room ?: ""
            // Unsent captions from another room are not sent into this one.
            outbox.removeAll { it.room != room }
            _outboxCount.value = outbox.size
            sendOutbox()
        }
        val onLeft = engine.onLeft
        // On leave, the speech queue and playback are dropped. speakToken is bumped so a pending
        // ElevenLabs result is discarded. The drain and all unsent captions are discarded too.
        engine.onLeft = {
            onLeft?.invoke()
            inCall = false
            queue.clear()
            current = null
            speakToken++
            localUtterance = null
            tts?.stop()
            player?.release()
            player = null
            _speaking.value = false
            _catchUpSpeaking.value = false
            outboxTask?.cancel()
            outboxTask = null
            outbox.clear()
            _outboxCount.value = 0
            refresh()
            stopTicker()
        }
        val onCaption = engine.onCaption
        engine.onCaption = { line ->
            onCaption?.invoke(line)
            incoming(line)
        }
        // When attaching mid-call, the call is treated as live without waiting for onJoined. The
        // first tick then calls refresh to start listening.
        if (engine.joined) {
            inCall = true
            startTicker()
        }
    }

    // ---- readiness ---------------------------------------------------------

    private fun micGranted(): Boolean {
        return ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks for nothing. It reads availability and the permission again and lets refresh act on
     * them.
     */
    fun requestPermissions() {
        _speechAuthorized.value = SpeechRecognizer.isRecognitionAvailable(context)
        _micAuthorized.value = micGranted()
        refresh()
    }

    /** What this phone can do for captions, one line per check. */
    suspend fun check(): String {
        // Each line reports one check. SpeechSupport.check runs for the chosen locale every time
        // and does not update the cached support.
        requestPermissions()
        val lines = mutableListOf<String>()
        lines.add(if (_speechAuthorized.value) "Speech recognition allowed."
        else "No speech recognition service on this phone.")
        lines.add(if (_micAuthorized.value) "Microphone allowed." else "Microphone not allowed.")
        val locale = _localeID.value
        val s = SpeechSupport.check(context, locale)
        if (s.exists) {
            lines.add("Recognizer for $locale" + if (s.available) " available." else " not available now.")
            lines.add(if (s.onDevice) "On-device recognition supported."
            else if (s.onDeviceLater) "On-device recognition is being downloaded; Google servers are used until then."
            else "On-device recognition not supported; Google servers would be used.")
        } else {
            lines.add("No recognizer for $locale.")
        }
        val english = englishVoices().count()
        // A count of 1 reads "1 English voice installed"; 0 or 3 take the plural.
        lines.add("$english English voice" + (if (english == 1) "" else "s") + " installed for read-aloud.")
        lines.add(if (ElevenLabsKey.isSet()) "ElevenLabs key set." else "No ElevenLabs key; using phone voices.")
        return lines.joinToString("\n")
    }

    /**
     * Makes captions ready after the user allowed the microphone: reads the permissions again,
     * checks recognition for the chosen language and lets [refresh] start listening when it may.
     * The status tells how it went ("Listening" once recognition runs).
     */
    suspend fun activate() {
        requestPermissions()
        val locale = _localeID.value
        // Checks again only when the cached result is missing or belongs to another locale.
        if (supportLocale != locale || support == null) {
            val result = try {
                SpeechSupport.check(context, locale)
            } catch (c: CancellationException) {
                // Cancellation is rethrown so a cancelled caller stops. Any other failure counts
                // as having no recognizer.
                throw c
            } catch (e: Exception) {
                SpeechSupport(false, false, false, false)
            }
            // The locale may have changed while the check ran, and a result for an older locale is
            // not cached.
            if (locale == _localeID.value) {
                support = result
                supportLocale = locale
            }
        }
        refresh()
    }

    /** Reads [text] aloud as a caption with the id [id], the way a received caption is read. */
    fun inject(text: String, id: String) {
        // Queued with an empty email and no timestamp, behind anything already waiting. Unlike
        // incoming, this does not trim the queue.
        queue.add(Utterance(id, text, "", 0.0))
        if (_speaking.value == false) speakNext()
    }

    /**
     * The same conditions refresh checks, without the language support check. tick compares this
     * with whether a task exists to decide when refresh must run.
     */
    private val shouldListen: Boolean
        get() {
            val e = engine ?: return false
            if (_enabled.value == false) return false
            if (inCall == false) return false
            if (e.joined == false) return false
            if (e.recordingAdmissionPending) return false
            if (e.muted) return false
            if (pausedForReading) return false
            if (_speechAuthorized.value == false) return false
            if (_micAuthorized.value == false) return false
            return true
        }

    /** True while a caption is being spoken that must not be fed back into the recognizer. */
    private val pausedForReading: Boolean
        get() {
            if (_speaking.value == false) return false
            // Catch-up reading over an external route keeps listening.
            if (_catchUpSpeaking.value == true && engine?.externalRoute == true) return false
            return true
        }

    /**
     * The one place that starts or stops recognition and sets the status. Conditions are tested in
     * order, so being muted while captions are off reports "Captions are off."
     */
    fun refresh() {
        val e = engine
        if (e == null) {
            _status.value = "Not attached."
            return
        }
        if (_enabled.value == false) {
            stopRecognition()
            _status.value = "Captions are off."
            return
        }
        if (inCall == false || e.joined == false) {
            stopRecognition()
            _status.value = "Waiting for a call."
            return
        }
        if (e.recordingAdmissionPending) {
            stopRecognition()
            _status.value = "Waiting for your recording consent."
            return
        }
        if (_speechAuthorized.value == false || _micAuthorized.value == false) {
            stopRecognition()
            _status.value = "Allow speech recognition and the microphone (Check this phone)."
            return
        }
        if (e.muted) {
            // Text heard before muting is sent, because stopRecognition would clear pending.
            flush()
            stopRecognition()
            _status.value = "Paused while muted."
            return
        }
        if (pausedForReading) {
            // Flushes first for the same reason: stopRecognition clears what is pending.
            flush()
            stopRecognition()
            _status.value = if (_catchUpSpeaking.value) "Your words are not captioned while catching up."
            else "Paused while reading aloud."
            return
        }
        // A running task is never restarted here, so refresh is safe to call often.
        if (task == null) {
            startRecognition()
        }
    }

    /**
     * Checks support in the background. The refresh that follows calls startRecognition again,
     * which now finds the cached result.
     */
    private fun loadSupport(locale: String) {
        if (supportLoading) return
        supportLoading = true
        scope.launch {
                var result: SpeechSupport
                try {
                    result = SpeechSupport.check(context, locale)
                } catch (e: Exception) {
                    result = SpeechSupport(false, false, false, false)
                }
                supportLoading = false
                if (locale == _localeID.value) {
                    support = result
                    supportLocale = locale
                }
                refresh()
            }
    }

    private fun startRecognition() {
        val locale = _localeID.value
        // A support check for an earlier language must not stand in for this one.
        val s = if (supportLocale == locale) support else null
        // With no result yet, a check starts and this call returns with the status unchanged. The
        // refresh after the check tries again.
        if (s == null) {
            loadSupport(locale)
            return
        }
        val device = LucidAudioDevice.shared
        if (s.exists == false || s.available == false || device == null) {
            _status.value = "Speech recognition for $locale is not available."
            return
        }
        // Installed once. The listener reads currentTask for each buffer, so later tasks get audio
        // when the reference is swapped, without installing it again.
        if (tapInstalled == false) {
            val slot = currentTask
            device.micListener = { samples, count ->
                    val t = slot.get()
                    t?.append(samples, count)
                }
            device.setCaptureWanted(true)
            tapInstalled = true
        }
        // Each request gets a new generation, which its callback captures. recognized drops
        // results whose generation is no longer current.
        val gen = ++generation
        taskStarted = Instant.now()
        pending = ""
        segmentStarted = null
        val t = SpeechTask(context, locale, s.onDevice, device.captureSampleRate,
                { text, isFinal, failed -> recognized(gen, text, isFinal, failed) })
        task = t
        currentTask.set(t)
        _status.value = if (s.onDevice) "Listening (on this phone)." else "Listening (Google servers)."
    }

    private fun stopRecognition() {
        // Bumping generation first makes any callback from the cancelled task stale.
        generation++
        // Detach first so a slow cancel cannot deliver into what we move on to.
        currentTask.set(null)
        task?.endAudio()
        task?.cancel()
        task = null
        if (tapInstalled) {
            LucidAudioDevice.shared?.micListener = null
            LucidAudioDevice.shared?.setCaptureWanted(false)
            tapInstalled = false
        }
        pending = ""
        segmentStarted = null
    }

    /** End the current request, then start another if we should still listen. */
    private fun restartTask() {
        // Works like stopRecognition but keeps the microphone listener and capture installed, so a
        // new request can start without arming the device again.
        generation++
        currentTask.set(null)
        task?.endAudio()
        task?.cancel()
        task = null
        pending = ""
        segmentStarted = null
        // If listening is no longer allowed, task stays null until tick sees shouldListen become
        // true again.
        if (shouldListen) startRecognition()
    }

    /**
     * Each result carries the request's full text so far. A changed text replaces pending and
     * restarts the silence clock. A final or failed result ends the segment and starts a new
     * request.
     */
    private fun recognized(gen: Int, text: String?, isFinal: Boolean, failed: Boolean) {
        if (gen != generation) return
        if (text != null && text != pending) {
            // The segment's first text marks its start, which gives the duration sent with the
            // caption.
            if (pending.isEmpty()) segmentStarted = Instant.now()
            pending = text
            _live.value = text
            lastChange = Instant.now()
        }
        if (isFinal || failed) {
            flush()
            restartTask()
        }
    }

    // ---- the ticker: silence, segment age and request age -------------------

    private fun startTicker() {
        // Cancels any earlier ticker so at most one runs.
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                // Ticks every 200 ms, so a 0.6 s silence is noticed between 0.6 and about 0.8 s
                // after the last change.
                delay(200)
                tick()
            }
        }
    }

    private fun stopTicker() {
        ticker?.cancel()
        ticker = null
    }

    /**
     * Fractional seconds between two instants; for example, 1500 ms gives 1.5.
     */
    private fun seconds(from: Instant, to: Instant): Double {
        return Duration.between(from, to).toNanos() / 1e9
    }

    /**
     * Each tick takes at most one action, in this order: fix the listening state, stop the ticker
     * once out of the call, or end the segment because of silence, segment length or request age.
     */
    private fun tick() {
        val e = engine ?: return
        // Listening state changed: let refresh start or stop recognition.
        if (task != null && shouldListen == false) {
            refresh()
            return
        }
        if (task == null && shouldListen == true) {
            refresh()
            return
        }
        // Not listening and no longer joined, so the ticker stops itself; onJoined starts it
        // again.
        if (task == null && e.joined == false) {
            stopTicker()
            return
        }
        if (task == null) return
        val now = Instant.now()
        // For example, if the text last changed at 10.0 s, a tick at 10.6 s or later ends the
        // segment.
        if (pending.isNotEmpty() && seconds(lastChange, now) >= silence) {
            flush()
            restartTask()
            return
        }
        val started = segmentStarted
        // A segment that never goes quiet is cut after 12 seconds.
        if (started != null && seconds(started, now) >= maxSegment) {
            flush()
            restartTask()
            return
        }
        // A request is restarted after 50 seconds even with nothing pending, in which case flush
        // sends nothing.
        if (seconds(taskStarted, now) >= taskLimit) {
            flush()
            restartTask()
        }
    }

    /** End the segment and hand it to the call. */
    private fun flush() {
        // Only whitespace is trimmed from the text sent. worthSending trims punctuation too, but
        // only for its checks, so the sent text keeps its punctuation.
        val text = pending.trim()
        val started = segmentStarted
        // The end is the last text change rather than now, so the silence waited before cutting is
        // not counted in the duration or the age.
        val ended = lastChange
        pending = ""
        segmentStarted = null
        _live.value = ""
        // pending is already cleared here, so without an engine the text is lost.
        val e = engine ?: return
        if (worthSending(text) == false) return
        _sent.value = _sent.value + 1
        val durMs: Int
        // For example, a start at 10.0 s and a last change at 12.35 s give 2350 ms. A negative
        // span gives 0.
        if (started != null) durMs = Math.max(0L, Duration.between(started, ended).toMillis()).toInt()
        else durMs = 0
        // The engine shows the caption at once and returns the local id later used to confirm it.
        val localID = e.addMyCaption(text, durMs)
        outbox.add(Outgoing(localID, text, ended, durMs, room = e.room))
        trimOutbox()
        sendOutbox()
    }

    /** Keep at most [outboxMax] unsent captions, dropping the oldest. */
    private fun trimOutbox() {
        // For example, 503 unsent captions drop the 3 oldest and leave 500.
        if (outbox.size > outboxMax) {
            val extra = outbox.size - outboxMax
            repeat(extra) { outbox.removeAt(0) }
            engine?.model?.log?.invoke("captions: outbox full, $extra oldest unsent captions dropped")
        }
        _outboxCount.value = outbox.size
    }

    private fun sendOutbox() {
        // Only one drain runs at a time. Captions added while it runs are picked up by its loop.
        if (outboxTask?.isActive == true || outbox.isEmpty()) return
        outboxTask = scope.launch {
            var backoff = 1.0
            try {
                while (isActive) {
                    val e = engine
                    // The drain ends when the engine is gone, we are not joined, no peer id is
                    // known yet, or the outbox is empty. The next flush or join starts it again.
                    if (e == null || e.joined == false || e.myPeer.isEmpty() || outbox.isEmpty()) break
                    // Up to 20 captions and about 32 KB per batch, but always at least one.
                    var count = 0
                    var bytes = 0
                    // Each caption costs its UTF-8 size plus 80. For example, twenty 100-byte
                    // captions cost 3600 and all fit, and a first caption over 32768 is still sent
                    // on its own.
                    for (o in outbox.take(20)) {
                        bytes += o.text.encodeToByteArray().size + 80
                        if (count > 0 && bytes > 32768) break
                        count++
                    }
                    // A caption gets a fresh sequence number when it has none or was
                    // numbered under another peer id.
                    for (i in 0 until count) {
                        val o = outbox[i]
                        if (o.cseq == null || o.peer != e.myPeer) {
                            o.cseq = e.nextCaptionSeq()
                            o.peer = e.myPeer
                        }
                    }
                    val sendable = outbox.take(count)
                    val now = Instant.now()
                    val items = sendable.map {
                        // The age is how long ago the segment ended, measured when the batch is
                        // built. A negative age is sent as 0.
                        CallEngine.CaptionOut(it.text, it.cseq ?: 0,
                                Duration.between(it.endedAt, now).toMillis().toInt(), it.durMs)
                    }
                    try {
                        val statuses = e.sendCaptions(items)
                        // Answers are matched to captions by position, and zip stops at the
                        // shorter list.
                        for ((captionOut, sendAnswer) in sendable.zip(statuses)) {
                            when (sendAnswer) {
                                is CallEngine.CaptionAnswer.Stored ->
                                    e.confirmMyCaption(captionOut.localID, sendAnswer.line)
                                is CallEngine.CaptionAnswer.Refused ->
                                    e.model?.log?.invoke("captions: the relay refused a caption: ${sendAnswer.why}")
                            }
                        }
                        // Every answered caption leaves the outbox, stored or refused.
                        val answered = sendable.take(statuses.size).map { it.localID }.toSet()
                        // Captions beyond the number of answers stay in the outbox and are sent
                        // again in the next round.
                        outbox.removeAll { answered.contains(it.localID) }
                        _outboxCount.value = outbox.size
                        // A successful round resets the wait to one second.
                        backoff = 1.0
                    } catch (c: CancellationException) {
                        throw c
                    } catch (x: Exception) {
                        // Wait, then double the wait up to 8 seconds.
                        delay((1000.0 * backoff).toLong())
                        // For example, repeated failures wait 1, 2, 4, 8 and then 8 seconds.
                        backoff = Math.min(backoff * 2.0, 8.0)
                    }
                }
            } finally {
                // Clearing the handle lets the next flush or join start a new drain. sendOutbox
                // returns early while this is still active.
                outboxTask = null
            }
        }
    }

    // ---- incoming and speech ------------------------------------------------

    private fun incoming(line: CallEngine.ChatLine) {
        // Only captions from other peers are counted and considered; our own captions coming back
        // are skipped.
        val e = engine ?: return
        if (line.kind != "caption") return
        if (line.from == e.myPeer) return
        _received.value = _received.value + 1
        // Only live captions tell how late they arrive; ts may be in milliseconds.
        if (line.sourceRaw == "live" && line.ts > 0) {
            // Values above 1e12 are taken as milliseconds, so 1.7e12 becomes 1.7e9 seconds.
            val sent = if (line.ts > 1e12) line.ts / 1000 else line.ts
            // A negative delay shows as 0.
            _lastDelayMs.value = Math.max(0, ((System.currentTimeMillis() / 1000.0 - sent) * 1000).toInt())
        }
        // A sender missing from the peer list counts as not heard, so by default their captions
        // are read aloud.
        val heard = e.peers.value.firstOrNull { it.id == line.from }?.hearing(e.level) ?: false
        val chosen = route?.invoke(line) ?: if (heard) CaptionRoute.heard else CaptionRoute.readAloud
        // Both heard and held stop here, and only readAloud goes on.
        if (chosen != CaptionRoute.readAloud) return
        e.noteCaption(line.from)
        queue.add(Utterance(line.id, line.text, line.principal.lowercase(), line.ts))
        // With more than four live captions waiting, the oldest live ones are dropped;
        // catch-up items stay.
        while (queue.count { it.catchUp == false } > 4) {
            val i = queue.indexOfFirst { it.catchUp == false }
            if (i >= 0) {
                val dropped = queue.removeAt(i)
                onDropped?.invoke(dropped.id)
            } else {
                break
            }
        }
        if (_speaking.value == false) speakNext()
    }

    private fun speakNext() {
        // Takes the next utterance. The token taken below lets speakEleven discard audio that
        // arrives after this utterance was stopped or replaced.
        val next = queue.removeFirstOrNull()
        if (next == null) {
            finishSpeakingState()
            return
        }
        current = next
        val token = ++speakToken
        _catchUpSpeaking.value = next.catchUp
        _speaking.value = true
        // Speaking pauses recognition through refresh, except for catch-up reading over an
        // external route.
        refresh()
        val e2ee = CallE2EE.shared
        val key = ElevenLabsKey.load()
        // Looked up with the email the utterance carries, which the callers in this class
        // lowercase.
        val voice = _voiceMap.value[next.email]
        // Captions of someone who refused third-party voices are read by the phone,
        // and this is announced once per sender.
        if (e2ee != null && e2ee.thirdPartyRefused(next.email)) {
            // add returns false for a sender already told, so the sentence is said once per sender
            // for the life of this service.
            if (thirdPartyTold.add(next.email)) {
                e2ee.thirdPartySentence(next.email)?.let { CallStage.shared?.say(it) }
            }
            speakLocal(next.text, next.email, next.rate)
            return
        }
        if (key == null || voice == null) {
            speakLocal(next.text, next.email, next.rate)
            return
        }
        // ElevenLabs runs in a coroutine, and speaking stays true until the player or the
        // phone-voice fallback finishes.
        scope.launch { speakEleven(next.text, voice, key, next.rate, token) }
    }

    /**
     * If TextToSpeech is missing or failed to start, the utterance ends as not completed and the
     * queue moves on. If it is not ready yet, the read waits in waitingLocal and replaces any read
     * already waiting there.
     */
    private fun speakLocal(text: String, email: String, rate: Double = 1.0) {
        val speech = tts ?: run {
                finishedSpeaking(false)
                return
        }
        if (ttsFailed == true) {
            finishedSpeaking(false)
            return
        }
        if (ttsReady == false) {
            waitingLocal = { speakLocal(text, email, rate) }
            return
        }
        val voices = englishVoices()
        // The same email maps to the same installed English voice while the voice list stays the
        // same. With none installed, US English is used.
        val chosen = Companion.voice(email, voices)
        if (chosen != null) speech.setVoice(chosen)
        else speech.setLanguage(Locale.US)
        // Rates up to 1.01 play at normal speed, and faster rates are capped at 2.0.
        speech.setSpeechRate(if (rate > 1.01) systemRate(rate) else 1.0f)
        speech.setAudioAttributes(attributes())
        val id = "u" + UUID.randomUUID().toString()
        localUtterance = id
        // QUEUE_FLUSH drops anything the engine still had queued. The id lets localEnded match
        // this utterance's callbacks.
        speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
    }

    private fun attributes(): AudioAttributes {
        // Uses voice-communication usage during a call and media usage otherwise.
        return AudioAttributes.Builder()
                .setUsage(if (inCall) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
    }

    private fun localEnded(id: String?, completed: Boolean) {
        // Callbacks for an older or stopped utterance do nothing.
        if (id == null || id != localUtterance) return
        localUtterance = null
        finishedSpeaking(completed)
    }

    fun englishVoices(): List<Voice> {
        // Empty until TextToSpeech is ready, or when reading the voices throws.
        val onDevice: Set<Voice> = try {
            if (ttsReady) tts?.voices ?: emptySet() else emptySet()
        } catch (e: Exception) {
            emptySet()
        }
        return onDevice.filter { it.locale.language == "en" }.sortedWith(EnglishVoicesComparator())
    }

    private suspend fun speakEleven(
            text: String,
            voice: String,
            key: String,
            rate: Double,
            token: Int
    ) {
        // The server speed stays between 1.0 and 1.2. For example, rate 1.5 asks the server for
        // 1.2 and plays the file 1.25 times faster here, and rate 0.8 asks for 1.0 and plays at
        // normal speed.
        val serverSpeed = Math.min(elevenMaxSpeed, Math.max(1.0, rate))
        var made: MediaPlayer? = null
        try {
            val data = elevenAudio(text, voice, key, elevenModel, serverSpeed)
            // Dropped if reading stopped or another utterance started while the request ran; that
            // other path handles the speaking state.
            if (token != speakToken) return
            // Every read writes over the same cache file.
            val file = File(context.cacheDir, "eleven-read.mp3")
            file.writeBytes(data)
            val p = MediaPlayer()
            made = p
            p.setAudioAttributes(attributes())
            p.setDataSource(file.path)
            p.prepare()
            // The rest of the wanted speed beyond what the server gave is played faster here.
            if (rate > serverSpeed + 0.01)
                // Playback speed is capped at 2.0; for example, rate 3.0 asks the server for 1.2
                // and plays at 2.0, not 2.5.
                p.setPlaybackParams(PlaybackParams().setSpeed(Math.min(2.0, rate / serverSpeed).toFloat()))
            // Completion and errors are posted to main, and they act only while this is still the
            // current player.
            p.setOnCompletionListener { main.post { if (this@CaptionService.player === p) playerEnded(true) } }
            p.setOnErrorListener { _, _, _ ->
                    main.post { if (this@CaptionService.player === p) playerEnded(false) }
                    true
                }
            this@CaptionService.player = p
            p.start()
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // A player that was made but never became current is released here.
            made?.let { if (it !== this@CaptionService.player) it.release() }
            // Only the current utterance falls back to the phone voice; a failure for an older one
            // is dropped silently.
            if (token != speakToken) return
            _status.value = "ElevenLabs failed (${e.localizedDescription}); using phone voice."
            // Fall back to the phone's own voice.
            speakLocal(text, "", rate)
        }
    }

    /**
     * Releases the player, then moves the queue on.
     */
    private fun playerEnded(completed: Boolean) {
        player?.release()
        player = null
        finishedSpeaking(completed)
    }

    @Throws(IOException::class)
    suspend fun loadVoices() {
        val key = ElevenLabsKey.load()
        if (key == null) {
            _voices.value = emptyList()
            return
        }
        val request = Request.Builder().url("$elevenOrigin/v1/voices").header("xi-api-key", key).build()
        val answer = elevenLabs.data(request)
        val code = answer.response.code
        if (code != 200) throw IOException("ElevenLabs answered HTTP $code.")
        val obj = JSONSerialization.dictionary(answer.data)
        _voices.value = (obj?.dicts("voices") ?: emptyList())
                .mapNotNull { d -> d.str("voice_id")?.let { id -> ElevenVoice(id, d.str("name") ?: id) } }
                .sortedWith(LoadVoicesComparator(nullsFirst(String.CASE_INSENSITIVE_ORDER)))
    }

    /** Queue a sample sentence in the voice this person's captions will use. */
    fun test(email: String) {
        // The id is unique per call. The queue is then cut to its newest four items of any kind,
        // catch-up items included, without calling onDropped.
        queue.add(Utterance("test-" + UUID.randomUUID().toString().uppercase(),
                "Hello, this is how captions from this person will sound.", email.lowercase(), 0.0))
        while (queue.size > 4) queue.removeAt(0)
        if (_speaking.value == false) speakNext()
    }

    /**
     * Reports the finished utterance through onSpoken, then reads the next one or ends the
     * speaking state, which lets refresh resume listening.
     */
    private fun finishedSpeaking(completed: Boolean = true) {
        player = null
        val done = current
        if (done != null) {
            current = null
            onSpoken?.invoke(done.id, completed, done.catchUp)
        }
        _catchUpSpeaking.value = false
        if (queue.isEmpty()) {
            finishSpeakingState()
        } else {
            speakNext()
        }
    }

    private fun finishSpeakingState() {
        // Already idle, so no refresh is needed.
        if (_speaking.value == false) return
        _speaking.value = false
        refresh()
    }

    /** Stop reading a caption without clearing the queue behind it. */
    private fun stopCurrent() {
        if (current == null) return
        // The token bump voids any ElevenLabs request still in flight for this utterance.
        speakToken++
        val p = player
        if (p != null) {
            p.release()
            player = null
            finishedSpeaking(false)
            return
        }
        // With no player and no local read, ElevenLabs is still fetching. Its result is already
        // voided, so the queue moves on now.
        if (localUtterance == null) {
            finishedSpeaking(false)
            return
        }
        // TextToSpeech then reports the stop through onStop, and localEnded ends the utterance as
        // not completed.
        tts?.stop()
    }

    private data class Utterance(
            val id: String,
            val text: String,
            val email: String,
            val sentAt: Double,
            /** Reading speed; catch-up items bring their own. */
            val rate: Double = 1.0,
            val catchUp: Boolean = false
    ) {
    }

    /**
     * Runs on a TextToSpeech thread, and every end event is posted to main for localEnded; start
     * events are ignored.
     */
    private inner class SynthListener : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {
        }

        override fun onDone(id: String?) {
            main.post { localEnded(id, true) }
        }

        @Deprecated("Deprecated in Java")
        override fun onError(id: String?) {
            main.post { localEnded(id, false) }
        }

        override fun onError(id: String?, errorCode: Int) {
            main.post { localEnded(id, false) }
        }

        /**
         * Also fires when stopCurrent, leaving the call, or a new QUEUE_FLUSH read interrupts an
         * utterance.
         */
        override fun onStop(id: String?, interrupted: Boolean) {
            main.post { localEnded(id, false) }
        }
    }

    companion object {
        /** Highest speed asked of ElevenLabs; anything faster is played faster here. */
        const val elevenMaxSpeed = 1.2
        /** Seconds of unchanged text that end a segment. */
        private const val silence = 0.6
        /** Longest segment in seconds. */
        private const val maxSegment = 12.0
        /** Seconds after which a recognition request is restarted. */
        private const val taskLimit = 50.0
        /** Most unsent captions kept. */
        private const val outboxMax = 500

        /**
         * Set by install; shared throws until then.
         */
        @Volatile private var installed: CaptionService? = null
        val shared: CaptionService
            get() = installed ?: throw IllegalStateException("MeetingsSlice.install was not called")

        fun install(service: CaptionService) {
            installed = service
        }

        /**
         * The languages offered for recognition; the chosen id is stored under captions.locale.
         */
        val languages: List<Language> = listOf(
                Language("en-US", "English (US)"),
                Language("en-GB", "English (UK)"),
                Language("en-AU", "English (Australia)"),
                Language("fr-FR", "French"),
                Language("de-DE", "German"),
                Language("es-ES", "Spanish"),
                Language("it-IT", "Italian"),
                Language("nl-NL", "Dutch"),
                Language("pt-BR", "Portuguese (Brazil)"),
                Language("ja-JP", "Japanese")
        )

        /** Defaults key naming an https origin (e.g. "https://localhost:8443") that answers in
         *  ElevenLabs' place, such as the tests' stand-in. Unset, ElevenLabs is used. */
        const val elevenStandInKey = "elevenlabs.stand-in"
        /**
         * Read on each use, so a changed setting applies from the next request.
         */
        val elevenOrigin: String get() = Defaults.standard.string(elevenStandInKey) ?: "https://api.elevenlabs.io"

        val elevenLabs: ServiceSession by lazy {
            // The session accepts only the ElevenLabs host or the host of the configured origin.
            // The origin is read each time the check runs.
            ServiceSession(15L) { it == "api.elevenlabs.io" || it == elevenOrigin.toHttpUrlOrNull()?.host }
        }

        /** Whether recognized text is worth sending: not too short, not a known filler, and with a letter or digit. */
        fun worthSending(text: String): Boolean {
            // Punctuation, spaces and tabs are stripped from both ends before the checks. For
            // example, " Okay. " becomes "okay" and is rejected as filler, while "ok!" becomes
            // "ok" and passes.
            val trimmed = text.lowercase().trim { isPunctuation(it) || it == ' ' || it == '\t' }
            // Counts code points, so a single letter or emoji is too short.
            if (trimmed.codePointCount(0, trimmed.length) < 2) return false
            if (hallucinations.contains(trimmed)) return false
            for (ch: Char in trimmed) {
                if (ch.isLetterOrDigit()) return true
            }
            return false
        }

        private fun isPunctuation(c: Char): Boolean {
            return when (Character.getType(c)) {
                Character.DASH_PUNCTUATION.toInt(),
                Character.START_PUNCTUATION.toInt(),
                Character.END_PUNCTUATION.toInt(),
                Character.CONNECTOR_PUNCTUATION.toInt(),
                Character.OTHER_PUNCTUATION.toInt(),
                Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
                Character.FINAL_QUOTE_PUNCTUATION.toInt() -> true
                else -> false
            }
        }

        /**
         * For example, 0.5 gives 1.0 and 3.0 gives 2.0.
         */
        fun systemRate(rate: Double): Float {
            val clamped = Math.min(Math.max(rate, 1.0), 2.0)
            return clamped.toFloat()
        }

        /** An MP3 of this text from ElevenLabs, or an error. */
        @Throws(IOException::class)
        suspend fun elevenAudio(
                text: String,
                voice: String,
                key: String,
                model: String,
                speed: Double = 1.0
        ): ByteArray {
            val body = mutableMapOf<String, Any>("text" to text, "model_id" to model)
            // Speed is sent only when it is above normal, capped at elevenMaxSpeed.
            if (speed > 1.001) {
                body["voice_settings"] = mapOf("speed" to Math.min(speed, elevenMaxSpeed))
            }
            val request = Request.Builder()
                    .url("$elevenOrigin/v1/text-to-speech/" + voice)
                    .header("xi-api-key", key)
                    .header("Accept", "audio/mpeg")
                    .post(JSONSerialization.data(body).toRequestBody("application/json".toMediaType()))
                    .build()
            val answer = elevenLabs.data(request)
            val code = answer.response.code
            // Any status other than 200 throws, and speakEleven turns that into the phone-voice
            // fallback.
            if (code != 200) throw IOException("HTTP $code")
            return answer.data
        }

        fun voice(email: String, voices: List<Voice>): Voice? {
            // With no voices the result is null, and speakLocal then uses US English.
            if (voices.isEmpty()) return null
            val index = voiceIndex(email, voices.count())
            return voices[index]
        }

        /** A stable index for this email: 32-bit FNV-1a, taken modulo count. */
        fun voiceIndex(email: String, count: Int): Int {
            var hash = 2166136261u
            for (b in email.encodeToByteArray()) {
                // Each byte is XORed in and then multiplied, with UInt arithmetic wrapping modulo
                // 2^32.
                hash = (hash xor (b.toUInt() and 0xffu)) * 16777619u
            }
            // The unsigned remainder keeps the index between 0 and count - 1, whatever the hash.
            return (hash % count.toUInt()).toInt()
        }

        private fun loadVoiceMap(): Map<String, String> {
            // Missing or unparsable JSON gives an empty map, and entries whose value is not a
            // string are skipped.
            val saved = Defaults.standard.string("captions.voices") ?: return emptyMap()
            val obj = JSONSerialization.dictionary(saved.encodeToByteArray()) ?: return emptyMap()
            return obj.entries.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap()
        }

        /**
         * Compared against text that worthSending has already lowercased and trimmed.
         */
        private val hallucinations: Set<String> = setOf(
                "thank you",
                "thanks for watching",
                "thank you for watching",
                "bye",
                "you",
                "uh",
                "um",
                "hmm",
                "subtitles by the amara.org community",
                "please subscribe",
                "so",
                "okay"
        )
    }
}
