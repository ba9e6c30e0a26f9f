/*
 * Runs a single clip through the steps idle, recording, preview and sending, and asks
 * ClipStep.next before each change, so a call that is not allowed from the current step returns
 * doing nothing. start checks calls and permissions, makes a new temp folder and starts either
 * ClipAudioRecorder on the IO dispatcher or the video capture. It then ticks every 50 ms to update
 * elapsed and level and to stop at the limit. stop releases the devices, measures the file, loads
 * the preview and may start a background transcription. send waits for that transcription, builds
 * a ChatClip, uploads it and deletes the folder.
 */
package com.selbelor.meet.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.Defaults
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.localizedDescription
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Records a clip: audio in-process, or video through ClipVideoCapture, driving a
 *  record → preview → send flow.
 *
 *  Each state property is backed by a [StateFlow] so it can be observed. */
class ClipRecorder {
    private val _step = MutableStateFlow(ClipStep.idle)
    val stepFlow: StateFlow<ClipStep> = _step.asStateFlow()
    var step: ClipStep
        get() = _step.value
        private set(value) { _step.value = value }

    private val _kind = MutableStateFlow(ChatClip.Kind.audio)
    val kindFlow: StateFlow<ChatClip.Kind> = _kind.asStateFlow()
    var kind: ChatClip.Kind
        get() = _kind.value
        private set(value) { _kind.value = value }

    private val _elapsed = MutableStateFlow(0.0)
    val elapsedFlow: StateFlow<Double> = _elapsed.asStateFlow()
    var elapsed: Double
        get() = _elapsed.value
        private set(value) { _elapsed.value = value }

    private val _level = MutableStateFlow(0.0)
    val levelFlow: StateFlow<Double> = _level.asStateFlow()
    var level: Double
        get() = _level.value
        private set(value) { _level.value = value }

    private val _problem = MutableStateFlow("")
    val problemFlow: StateFlow<String> = _problem.asStateFlow()
    var problem: String
        get() = _problem.value
        private set(value) { _problem.value = value }

    private val _transcribing = MutableStateFlow(false)
    val transcribingFlow: StateFlow<Boolean> = _transcribing.asStateFlow()
    var transcribing: Boolean
        get() = _transcribing.value
        private set(value) { _transcribing.value = value }

    /** Asks the user for the given permissions; without it, missing permissions can't be requested. */
    var permissionRequester: (suspend (List<String>) -> Map<String, Boolean>)? = null

    /**
     * Seconds allowed for the current kind, so it follows kind. A maxMs of 60000 gives 60.0.
     */
    val limit: Double get() = ChatClip.maxMs(kind) / 1000.0

    val video = ClipVideoCapture()

    val preview = ClipPlayback(0.0)

    private val _file = MutableStateFlow<File?>(null)
    val fileFlow: StateFlow<File?> = _file.asStateFlow()
    var file: File?
        get() = _file.value
        private set(value) { _file.value = value }

    private val _length = MutableStateFlow(0.0)
    val lengthFlow: StateFlow<Double> = _length.asStateFlow()
    var length: Double
        get() = _length.value
        private set(value) { _length.value = value }

    /**
     * Folder that owns this clip's file; discardFile deletes it and everything inside it.
     */
    private var folder: File? = null
    private var startedAt: Long? = null
    private var timer: Job? = null
    private var transcriptTask: Deferred<String?>? = null
    /**
     * SupervisorJob keeps one failed child, such as a transcription, from cancelling the scope and
     * every later launch on it. Work runs on the main thread.
     */
    val scope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
    private var audioRecorder: ClipAudioRecorder? = null

    init {
        // Playback errors show up through the same problem message as recording errors.
        preview.onProblem = { problem = it }
    }

    /** Start recording. @param kind audio or video. @param inCall whether a call is active. */
    suspend fun start(kind: ChatClip.Kind, inCall: Boolean) {
        // From preview, starting counts as a re-record. A null result means the current step
        // forbids it, and the call returns before the old problem is cleared.
        val next = ClipStep.next(step, if (step == ClipStep.preview) ClipStep.Action.reRecord else ClipStep.Action.start) ?: return
        problem = ""
        // These checks run before any device or file is touched, so a refusal leaves the step and
        // the previous clip as they were.
        if (inCall || ClipAudio.inCall) { problem = "You can't record a clip during a call."; return }
        if (!allowed(Manifest.permission.RECORD_AUDIO)) { problem = "Lucid Meet may not use the microphone. Allow it in Settings."; return }
        if (kind == ChatClip.Kind.video && !allowed(Manifest.permission.CAMERA)) { problem = "Lucid Meet may not use the camera. Allow it in Settings."; return }

        discardFile()
        this.kind = kind
        // A random folder name gives each attempt its own directory, so an older clip's file is
        // never overwritten.
        val folderDir = File(chatTempDir(), "clip-${UUID.randomUUID().toString().uppercase()}")
        if (!folderDir.isDirectory && !folderDir.mkdirs()) { problem = "The folder could not be created."; return }
        this.folder = folderDir
        val url = File(folderDir, if (kind == ChatClip.Kind.audio) "clip.m4a" else "clip.mp4")

        try {
            if (kind == ChatClip.Kind.audio) {
                ClipAudio.forRecording()
                val recorder = ClipAudioRecorder(url)
                val seconds = limit
                // A false result becomes an exception so that the catch block below does the
                // cleanup.
                if (!withContext(Dispatchers.IO) { recorder.record(seconds) }) throw MeetError.Message("The microphone could not start.")
                audioRecorder = recorder
            } else {
                video.configure()
                video.startRunning()
                video.begin(url)
            }
        } catch (error: Exception) {
            problem = "Recording could not start: ${error.localizedDescription}"
            stopDevices()
            discardFile()
            step = ClipStep.idle
            // Cancellation is rethrown after cleanup so the caller's coroutine still ends; any
            // other error only sets problem.
            if (error is CancellationException) throw error
            return
        }

        // file is set only after the devices have started, so a failed start leaves it null.
        this.file = url
        elapsed = 0.0
        level = 0.0
        startedAt = System.nanoTime()
        step = next
        timer = scope.launch {
            // The loop ends when stop, cancel or stopDevices cancels timer.
            while (isActive) { delay(50); tick() }
        }
    }

    /**
     * elapsed is clamped to limit: with a limit of 60, a measured 61.2 s shows as 60.0. The level
     * meter is fed only while audio is recording.
     */
    private fun tick() {
        val began = startedAt ?: return
        if (step != ClipStep.recording) return
        elapsed = min((System.nanoTime() - began) / 1_000_000_000.0, limit)
        audioRecorder?.let { level = ClipWaveform.linear(it.averagePower).toDouble() }
        // tick cannot suspend, so stop runs in a new coroutine. stop's check on recording makes a
        // second launch from a later tick return harmlessly.
        if (ClipStep.atLimit(kind, elapsed)) scope.launch { stop() }
    }

    /** Stop and show the preview. */
    suspend fun stop() {
        if (step != ClipStep.recording) return
        val next = ClipStep.next(step, ClipStep.Action.stop) ?: return
        timer?.cancel(); timer = null
        // The step moves before any suspending work, so a stop that starts while this one waits
        // returns at the first check.
        step = next
        level = 0.0

        // The branch follows whether an audio recorder is held, not kind.
        val audio = audioRecorder
        if (audio != null) {
            audioRecorder = null
            withContext(Dispatchers.IO) { audio.stop() }
        } else {
            val saved = video.finish()
            video.stopRunning()
            // If the video cannot be saved, there is no preview: the folder is deleted and the
            // step returns to idle.
            if (!saved) { problem = "The video could not be saved. Record it again."; discardFile(); step = ClipStep.idle; return }
        }
        ClipAudio.release()

        val url = file
        if (url == null) { step = ClipStep.idle; return }
        // The media duration is preferred. If it reads 0 or less, the timer value is used, for
        // example 12.35.
        length = ClipMedia.duration(url).toDouble()
        if (length <= 0) length = elapsed
        preview.duration = length
        preview.load(url)

        val d = Defaults.standard
        // Transcription is on unless the setting has been stored as false.
        val transcribeOn = if (d.contains("chat.clipTranscript")) d.bool("chat.clipTranscript") else true
        transcriptTask?.cancel(); transcriptTask = null
        if (transcribeOn) {
            transcribing = true
            val locale = d.string("captions.locale") ?: "en-US"
            // The transcript is produced outside this call; send awaits it later. transcribing
            // clears once it returns a result.
            transcriptTask = scope.async {
                ClipMedia.transcript(url, locale).also { transcribing = false }
            }
        }
    }

    /** Cancel a live recording — discard the file and stop all devices. */
    fun cancel() {
        val next = ClipStep.next(step, ClipStep.Action.cancel) ?: return
        timer?.cancel(); timer = null
        // cancel cannot suspend, so the recorder is stopped on IO without waiting. The local copy
        // keeps it after the field is cleared.
        audioRecorder?.let { val a = it; scope.launch(Dispatchers.IO) { a.stop() } }
        audioRecorder = null
        // Whether the video finished saving is ignored, since discardFile deletes the folder
        // anyway.
        if (kind == ChatClip.Kind.video) scope.launch { video.finish(); video.stopRunning() }
        ClipAudio.release()
        discardFile()
        step = next
    }

    /** Discard the preview and start a fresh recording of the same kind. */
    suspend fun reRecord() {
        if (step != ClipStep.preview) return
        preview.stop()
        transcriptTask?.cancel()
        transcriptTask = null
        transcribing = false
        // start will see preview and take the re-record transition. ClipAudio.inCall is still
        // checked there.
        start(kind, inCall = false)
    }

    /** Discard the preview. */
    fun delete() {
        val next = ClipStep.next(step, ClipStep.Action.delete) ?: return
        preview.stop()
        transcriptTask?.cancel()
        transcriptTask = null
        transcribing = false
        discardFile()
        step = next
    }

    /** Upload the previewed clip to the conversation, then discard it. */
    suspend fun send(key: ChatConvKey, thread: String?, chat: ChatStore) {
        val url = file ?: return
        val next = ClipStep.next(step, ClipStep.Action.send) ?: return
        preview.stop()
        step = next

        // Sending can suspend here until transcription ends. A cancelled task gives no transcript.
        val transcript = transcriptTask?.let { if (!it.isCancelled) it.await() else null }
        transcriptTask = null
        transcribing = false

        val peaks = ClipMedia.peaks(url)
        // Length goes from seconds to rounded milliseconds: 12.3456 s becomes 12346.
        val clip = ChatClip.make(kind, Math.round(length * 1000.0).toInt(), ClipWaveform.encode(peaks), transcript)
        if (clip == null) {
            problem = "This clip could not be sent."
            // If no failed transition exists, the clip falls back to preview so the user can try
            // again.
            step = ClipStep.next(step, ClipStep.Action.failed) ?: ClipStep.preview
            return
        }

        chat.upload(url, key, ClipFormat.fileName(kind, Instant.now()), thread = thread, clip = clip)
        // The folder is deleted only after upload returns.
        discardFile()
        step = ClipStep.next(step, ClipStep.Action.sent) ?: ClipStep.idle
    }

    /** Stop everything: cancel a recording or delete a preview. */
    fun close() {
        // Other steps hold neither devices nor a file, so there is nothing to do.
        when (step) {
            ClipStep.recording -> cancel()
            ClipStep.preview -> delete()
            else -> {}
        }
    }

    /**
     * Used only when start fails. It stops the video capture even for audio, because the failure
     * may come partway through either setup.
     */
    private fun stopDevices() {
        timer?.cancel(); timer = null
        audioRecorder?.let { val a = it; scope.launch(Dispatchers.IO) { a.stop() } }
        audioRecorder = null
        video.stopRunning()
        ClipAudio.release()
    }

    private fun discardFile() {
        folder?.deleteRecursively()
        folder = null
        file = null
        length = 0.0
        // Also unloads the player so the deleted file is no longer held.
        preview.release()
    }

    /**
     * Without a context this returns false and nothing is requested.
     */
    private suspend fun allowed(permission: String): Boolean {
        val ctx = ChatDataInit.context ?: return false
        if (ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED) return true
        val requester = permissionRequester ?: return false
        requester(listOf(permission))
        // The permission is checked again rather than trusting the map returned by the requester.
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED
    }
}
