/*
 * Records a conversation in the room as lines of text, using only speech recognition on the
 * device. An AudioRecord read on its own thread passes 16 kHz mono PCM blocks to whichever
 * SpeechTask is current. The task's results build a pending line, and finished lines go to the
 * MeetingLog and the state flows the screen reads. start must succeed before pause, resume,
 * audioChanged or the 500 ms ticker do anything. Each task gets a generation number, so late
 * results from an ended task are ignored. Audio callbacks pause the recording when the microphone
 * is taken away and rebuild the audio path when an input device comes or goes.
 */
package com.selbelor.meet.notes

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.selbelor.meet.captions.CallEngine
import com.selbelor.meet.captions.CaptionService
import com.selbelor.meet.captions.SpeechSupport
import com.selbelor.meet.captions.SpeechTask
import com.selbelor.meet.core.Defaults
import com.selbelor.meet.core.localizedDescription
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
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
 * Recording a conversation in the room around the phone. The phone reads the
 * room line by line with speech recognition that must run on the device.
 *
 * One voice is one microphone. So the recorder yields to a call: starting
 * while a call is using the microphone is refused, and a call that begins
 * while the room is being recorded ends it.
 */
class InRoomRecorder(context: Context) {

    /**
     * The application context is kept rather than the one passed in, because install can hold this
     * recorder in a static field.
     */
    private val context: Context = context.applicationContext

    /**
     * Paused carries its reason as text, and observe resumes on its own only when that text starts
     * with "another app".
     */
    sealed class State {
        data object Idle : State()
        data object Recording : State()
        data class Paused(val why: String) : State()
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()
    /**
     * True while Paused as well, so start treats a paused recording as already running and stop
     * still ends it.
     */
    val active: Boolean get() = _state.value != State.Idle

    /**
     * The words recognized so far for the line in progress, cleared whenever a line is flushed.
     */
    private val _live = MutableStateFlow("")
    val live: StateFlow<String> = _live.asStateFlow()
    /**
     * The instant start succeeded; null whenever the recorder is idle.
     */
    private val _started = MutableStateFlow<Instant?>(null)
    val started: StateFlow<Instant?> = _started.asStateFlow()
    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()
    /**
     * The newest kept lines, oldest first, at most recentMax (30).
     */
    private val _recent = MutableStateFlow<List<String>>(emptyList())
    val recent: StateFlow<List<String>> = _recent.asStateFlow()
    /**
     * Counts only lines that InRoomRules.keep accepted, not every flush.
     */
    private val _lineCount = MutableStateFlow(0)
    val lineCount: StateFlow<Int> = _lineCount.asStateFlow()
    /**
     * An empty string means no problem; start and resume clear it before they try anything.
     */
    private val _problem = MutableStateFlow("")
    val problem: StateFlow<String> = _problem.asStateFlow()

    /** The recording screen is open for this recorder. */
    val shown = MutableStateFlow(false)

    /** After stopping, the ID of the finished meeting. */
    val finishedID = MutableStateFlow<String?>(null)

    /**
     * Falls back from the in-room setting to the captions setting and then to "en-US", and is read
     * once at construction.
     */
    private val _localeID = MutableStateFlow(
        Defaults.standard.string("inroom.locale")
            ?: Defaults.standard.string("captions.locale")
            ?: "en-US"
    )
    val localeID: StateFlow<String> = _localeID.asStateFlow()
    /**
     * A running task keeps its locale; the new one is used from the next startTask.
     */
    fun setLocaleID(id: String) { _localeID.value = id; Defaults.standard.set("inroom.locale", id) }

    /**
     * Looked up on each use; the !! throws if the system returns no AudioManager.
     */
    private val audioManager: AudioManager get() = context.getSystemService(AudioManager::class.java)!!
    private var engine: CallEngine? = null
    private var log: MeetingLog? = null

    private var record: AudioRecord? = null
    private var reader: Thread? = null
    private var task: SpeechTask? = null
    /**
     * The reader thread reads this while the main thread swaps it, so it is atomic; task is the
     * main-thread copy used to end the task.
     */
    private val currentTask = AtomicReference<SpeechTask?>(null)
    // Bumped for every task; results carrying an older value are dropped.
    private var generation = 0
    /**
     * pending holds the latest text of the current line, and lineStarted the time its first text
     * arrived, used as the line's log time.
     */
    private var pending: String = ""
    private var lineStarted: Instant? = null
    /**
     * lastChange and taskStarted are the times InRoomRules.closeNow weighs when deciding whether
     * to close a line.
     */
    private var lastChange: Instant = Instant.now()
    private var taskStarted: Instant = Instant.now()
    /**
     * Set after a recognizer error to the time the ticker should start a new task; null means no
     * retry is waiting.
     */
    private var retryAt: Instant? = null
    private var ticker: Job? = null
    private var recordingCallback: AudioManager.AudioRecordingCallback? = null
    private var deviceCallback: AudioDeviceCallback? = null
    /**
     * Set by pause and read by resume to log how long the gap was.
     */
    private var pausedAt: Instant? = null

    /**
     * The ticker runs on the main thread, the same thread as the Handler the audio callbacks use,
     * so tick and the callbacks never run at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Call once the engine and log exist: recording yields to a call beginning. */
    fun attach(engine: CallEngine, log: MeetingLog) {
        this.engine = engine
        this.log = log
        // The earlier onWillJoin handler is kept and runs first, so attaching adds to any other
        // listener instead of replacing it.
        val existing = engine.onWillJoin
        engine.onWillJoin = {
            existing?.invoke()
            stop("Recording ended: a call started.", false)
        }
    }

    /** Attach the log without the call watch. */
    fun attach(log: MeetingLog) {
        this.log = log
    }

    // MARK: - Starting and stopping

    suspend fun start(title: String, location: String, people: List<String>, inCall: Boolean): Boolean {
        // Already recording or paused counts as success, and nothing is reset.
        if (active) return true
        _problem.value = ""
        // The checks run in this order: call, permission, language, recognition on the device.
        // Each failure sets a problem and returns before the microphone opens.
        if (inCall) {
            _problem.value = "End the call first: the call is using the microphone."
            return false
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            _problem.value = "Allow the Microphone for Lucid Meet in Settings to record a meeting."
            return false
        }
        val name = languageName(_localeID.value)
        val support = SpeechSupport.check(context, _localeID.value)
        if (!support.exists) {
            _problem.value = "This phone has no speech recognition for $name."
            return false
        }
        // onDeviceLater picks between a try-again message and a choose-another-language message.
        if (!support.onDevice) {
            _problem.value =
                if (support.onDeviceLater)
                    "This phone is still getting speech recognition for $name. Try again in a few minutes."
                else
                    "This phone cannot transcribe $name on its own. A meeting in a room is never sent anywhere to be transcribed, so choose another language."
            return false
        }
        try {
            startAudio()
        } catch (e: Exception) {
            // Releases whatever startAudio had already stored before it threw.
            stopAudio()
            _problem.value = "The microphone could not start: ${e.localizedDescription}"
            return false
        }
        val trimmed = title.trim()
        // The log receives the trimmed title even when it is empty, while the screen shows a
        // default: a title of "  " logs "" and shows "Meeting in this room".
        _title.value = if (trimmed.isEmpty()) "Meeting in this room" else trimmed
        val now = Instant.now()
        log?.startInRoom(trimmed, location, people, now)
        _started.value = now
        _recent.value = emptyList()
        _lineCount.value = 0
        _live.value = ""
        finishedID.value = null
        // The state must be Recording before startTask, which returns early otherwise.
        _state.value = State.Recording
        engine?.model?.setRecordingInRoom(true)
        shown.value = true
        InRoomRecordingService.update(context, this)
        // Registered after startAudio so the recording callback can match this recorder's audio
        // session.
        observe()
        startTask()
        startTicker()
        return true
    }

    /**
     * Flushes only when Recording, since pause has already flushed. The note is logged before
     * finishInRoom so it lands in the meeting, and finishedID is null when no log is attached.
     */
    fun stop(note: String? = null, releaseSession: Boolean = true) {
        if (!active) return
        if (_state.value == State.Recording) flush()
        endTask()
        stopAudio()
        ticker?.cancel(); ticker = null
        unobserve()
        note?.let { log?.addInRoom(it, "note") }
        finishedID.value = log?.finishInRoom()
        _state.value = State.Idle
        engine?.model?.setRecordingInRoom(false)
        _started.value = null; _live.value = ""; pausedAt = null
        shown.value = false
        InRoomRecordingService.update(context, this)
    }

    // MARK: - Pause and resume

    fun pause(reason: String = "paused on this phone") = pause(reason, keepMicrophone = false)

    /**
     * With keepMicrophone the AudioRecord stays open. The recording callback needs its session id
     * to notice that the microphone has been given back.
     */
    private fun pause(reason: String, keepMicrophone: Boolean) {
        if (_state.value != State.Recording) return
        flush()
        endTask()
        if (!keepMicrophone) stopAudio()
        ticker?.cancel(); ticker = null
        pausedAt = Instant.now()
        _state.value = State.Paused(reason)
        log?.addInRoom(InRoomRules.pausedNote(reason), "note")
        InRoomRecordingService.update(context, this)
    }

    /**
     * Acts only when Paused, and reopens the microphone only if pause closed it; if the microphone
     * fails, the state stays Paused with a problem shown.
     */
    fun resume() {
        val st = _state.value
        if (st !is State.Paused) return
        _problem.value = ""
        try {
            if (record == null) startAudio()
        } catch (e: Exception) {
            stopAudio()
            _problem.value = "The microphone could not start again: ${e.localizedDescription}"
            return
        }
        // The gap in seconds as a double: 90,500 ms becomes 90.5, and it is 0.0 when pausedAt is
        // null.
        val gap = pausedAt?.let { Duration.between(it, Instant.now()).toMillis() / 1000.0 } ?: 0.0
        pausedAt = null
        _state.value = State.Recording
        log?.addInRoom(InRoomRules.resumedNote(gap), "note")
        InRoomRecordingService.update(context, this)
        startTask()
        startTicker()
    }

    // MARK: - The microphone and the recognizer

    private fun startAudio() {
        // The buffer gets the reported minimum or blockSamples * 4 = 6,400 bytes, whichever is
        // larger; a minimum of zero or less is an error result.
        val min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) throw IllegalStateException("this phone reports no microphone")
        val audio = AudioRecord(
            MediaRecorder.AudioSource.MIC, sampleRate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, blockSamples * 4)
        )
        if (audio.state != AudioRecord.STATE_INITIALIZED) {
            audio.release()
            throw IllegalStateException("this phone reports no microphone")
        }
        audio.startRecording()
        // startRecording can leave the recorder stopped when another app holds the microphone.
        if (audio.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            audio.release()
            throw IllegalStateException("the microphone is in use by another app")
        }
        record = audio
        // The thread holds the reference, not a task, so each block goes to the task current at
        // that moment and is dropped while none is set.
        val latest = currentTask
        reader = Thread({
            val buffer = ShortArray(blockSamples)
            while (!Thread.currentThread().isInterrupted) {
                val read = audio.read(buffer, 0, buffer.size)
                // A negative count is an error from read and ends the thread; a block of 1,600
                // samples is 100 ms at 16 kHz.
                if (read < 0) break
                if (read > 0) latest.get()?.append(buffer, read)
            }
        }, "inroom-mic").also { it.start() }
    }

    private fun stopAudio() {
        val audio = record ?: return
        // Cleared first so the recording callback stops matching this session. The interrupt and
        // stop unblock read, and the join waits up to 500 ms before release.
        record = null
        reader?.interrupt()
        try { audio.stop() } catch (_: IllegalStateException) {}
        reader?.join(500)
        reader = null
        audio.release()
    }

    private fun observe() {
        val handler = Handler(Looper.getMainLooper())
        val am = audioManager
        var calm = false
        val rcb = object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                val session = record?.audioSessionId ?: return
                val mine = configs.firstOrNull { it.clientAudioSessionId == session } ?: return
                if (mine.isClientSilenced) {
                    pause("another app or a phone call took the microphone", keepMicrophone = true)
                } else if (_state.value is State.Paused && (_state.value as State.Paused).why.startsWith("another app")) {
                    resume()
                }
            }
        }
        am.registerAudioRecordingCallback(rcb, handler)
        recordingCallback = rcb
        // The callback fires once on registration for state already in force;
        // anything arriving before we know what we listen to is treated as
        // part of the same audio path, not a change.
        val dcb = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                if (calm && addedDevices.any { it.isSource }) audioChanged()
            }
            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                if (calm && removedDevices.any { it.isSource }) audioChanged()
            }
        }
        am.registerAudioDeviceCallback(dcb, handler)
        deviceCallback = dcb
        // Posted after both registrations, so calm turns true only after callbacks already queued
        // on the main looper have run.
        handler.post { calm = true }
    }

    private fun unobserve() {
        recordingCallback?.let { audioManager.unregisterAudioRecordingCallback(it) }
        recordingCallback = null
        deviceCallback?.let { audioManager.unregisterAudioDeviceCallback(it) }
        deviceCallback = null
    }

    /**
     * Acts only while Recording: it closes the current line, reopens the microphone and starts a
     * new task.
     */
    internal fun audioChanged() {
        if (_state.value != State.Recording) return
        flush()
        endTask()
        try {
            stopAudio(); startAudio(); startTask()
        } catch (e: Exception) {
            pause("the microphone changed and could not start again")
            // Set after pause so the exception text is what the screen shows.
            _problem.value = e.localizedDescription
        }
    }

    private fun startTask() {
        if (_state.value != State.Recording) return
        // gen is captured per task so recognized can tell this task's results from those of an
        // older one.
        generation++
        val gen = generation
        taskStarted = Instant.now()
        pending = ""; lineStarted = null; retryAt = null
        val newTask = SpeechTask(context, _localeID.value, onDevice = true, sampleRate = sampleRate) { text, final, error ->
            recognized(gen, text, final, error)
        }
        task = newTask
        currentTask.set(newTask)
    }

    private fun endTask() {
        // Cleared first so the reader thread stops feeding this task before its audio ends; the
        // generation bump drops any results still queued from it.
        generation++
        currentTask.set(null)
        task?.endAudio()
        task?.cancel()
        task = null
        pending = ""; lineStarted = null
    }

    /**
     * Each non-empty text replaces the whole pending line. A final result starts a new task at
     * once, but an error leaves none; the next tick at least one second later starts it.
     */
    private fun recognized(gen: Int, text: String?, final: Boolean, error: Boolean) {
        if (gen != generation) return
        if (text != null && text != pending) {
            if (pending.isEmpty()) lineStarted = Instant.now()
            pending = text
            _live.value = text
            lastChange = Instant.now()
        }
        if (final || error) {
            flush()
            endTask()
            if (error) {
                retryAt = Instant.now().plusMillis(1_000)
                return
            }
            startTask()
        }
    }

    private fun startTicker() {
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) { delay(500); tick() }
        }
    }

    /**
     * Only while Recording. With no task it waits for retryAt; otherwise it asks
     * InRoomRules.closeNow whether the line is done and, if so, restarts the task.
     */
    private fun tick() {
        if (_state.value != State.Recording) return
        val now = Instant.now()
        val t = task
        if (t == null) {
            retryAt?.let { if (now >= it) startTask() }
            return
        }
        if (InRoomRules.closeNow(pending, lastChange, lineStarted, taskStarted, now)) {
            flush()
            endTask()
            startTask()
        }
    }

    /**
     * The line is timed from its first text, or from now if it has none. The live text is cleared
     * even when keep rejects the line.
     */
    private fun flush() {
        val text = pending.trim()
        val stamp = lineStarted ?: Instant.now()
        pending = ""; lineStarted = null; _live.value = ""
        if (!InRoomRules.keep(text)) return
        log?.addInRoom(text, at = stamp)
        _lineCount.value += 1
        // With 30 lines held, adding a 31st drops the oldest.
        _recent.value = (_recent.value + text).takeLast(recentMax)
    }

    companion object {
        private const val sampleRate = 16_000
        private const val blockSamples = 1_600
        private const val recentMax = 30

        /**
         * Falls back to the id itself when no caption language matches.
         */
        fun languageName(id: String): String =
            CaptionService.languages.firstOrNull { it.id == id }?.name ?: id

        @Volatile
        private var _shared: InRoomRecorder? = null
        /**
         * Throws until install has stored a recorder.
         */
        val shared: InRoomRecorder
            get() = _shared ?: throw IllegalStateException("MeetingsSlice.install was not called")

        fun install(recorder: InRoomRecorder) {
            _shared = recorder
        }
    }
}
