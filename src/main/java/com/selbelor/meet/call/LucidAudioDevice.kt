/*
 * Runs the call's audio device: one process-wide WebRTC audio module that turns recorded PCM bytes
 * into samples, keeps an RMS mic level and passes each block to a listener. Every change goes
 * through AudioActivationGate as a Step, and apply() acts on it. These changes are SDK record and
 * playout callbacks, system activation and the meter and capture wants. apply() sets unitRunning,
 * derives mic and speaker mute from gate.mayRun, and starts or stops a private AudioRecord thread.
 * That thread runs only while the SDK recorder is idle, so both sources feed the same recorded()
 * path.
 */
package com.selbelor.meet.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.sqrt
import livekit.org.webrtc.audio.AudioDeviceModule
import livekit.org.webrtc.audio.JavaAudioDeviceModule

/**
 * The call's audio plumbing: an [AudioDeviceModule] that also reports the mic level
 * and PCM it records, and runs its own recorder while the SDK's recorder is idle.
 */
class LucidAudioDevice private constructor() {
    /**
     * Guards the level, the gain target, module creation and the private recorder thread handle.
     */
    private val lock = Any()
    private var module: JavaAudioDeviceModule? = null
    @Volatile var isPlaying = false
        private set
    @Volatile var isRecording = false
        private set
    private var level = 0f

    /**
     * Each want, activation or deactivation call on the gate returns a Step, and apply() acts on
     * it.
     */
    val gate = AudioActivationGate()
    private var appContext: android.content.Context? = null
    private var gainTarget = 1.0f
    @Volatile var onPlayoutGain: ((Float) -> Unit)? = null

    /// Playout gain, clamped to 0…1; every change is reported through [onPlayoutGain].
    var playoutGain: Float
        get() = synchronized(lock) { gainTarget }
        set(value) {
            // For example, 1.5 becomes 1.0 and -0.2 becomes 0. The listener runs after the lock is
            // released and fires even when the value is unchanged.
            val clamped = value.coerceIn(0f, 1f)
            synchronized(lock) { gainTarget = clamped }
            onPlayoutGain?.invoke(clamped)
        }

    /// Whether someone reads the mic level.
    @Volatile var meterWanted = false
        set(on) {
            // The field is set before apply() so that refreshOwnRecorder() reads the new want.
            field = on
            apply(gate.want(AudioActivationGate.Wants.meter, on))
        }
    @Volatile var micListener: ((ShortArray, Int) -> Unit)? = null

    /// Whether someone wants the mic's PCM.
    @Volatile var captureWanted = false
        set(on) {
            field = on
            apply(gate.want(AudioActivationGate.Wants.capture, on))
        }
    /**
     * Written only by apply(), from the gate's Step.
     */
    @Volatile private var unitRunning = false
    /**
     * Stop flag that the private recorder's read loop checks on each pass.
     */
    @Volatile private var ownRecording = false
    private var ownRecorder: Thread? = null

    val micLevel: Float get() = synchronized(lock) { level }

    /** The module — created once, shared by every user in the process. */
    fun audioDeviceModule(context: android.content.Context): AudioDeviceModule =
        synchronized(lock) {
            // Later calls return the existing module and ignore the context they pass.
            module?.let { return@synchronized it }
            appContext = context.applicationContext
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            module = JavaAudioDeviceModule.builder(context.applicationContext)
                .setSampleRate(sampleRate)
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setAudioFormat(AudioFormat.ENCODING_PCM_16BIT)
                .setAudioAttributes(attrs)
                .setUseStereoInput(false)
                .setUseStereoOutput(false)
                .setUseHardwareAcousticEchoCanceler(JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported())
                .setUseHardwareNoiseSuppressor(JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported())
                .setSamplesReadyCallback(object : JavaAudioDeviceModule.SamplesReadyCallback {
                    override fun onWebRtcAudioRecordSamplesReady(samples: JavaAudioDeviceModule.AudioSamples) {
                        // Little-endian 16-bit PCM bytes to samples.
                        val bytes = samples.data
                        // An odd trailing byte is dropped, so 960 bytes give 480 samples.
                        val shorts = ShortArray(bytes.size / 2)
                        for (i in shorts.indices) {
                            // The low byte is masked with 0xFF so that only the high byte carries
                            // the sign; bytes 0x34, 0x12 give 0x1234.
                            shorts[i] = ((bytes[i * 2].toInt() and 0xFF) or (bytes[i * 2 + 1].toInt() shl 8)).toShort()
                        }
                        recorded(shorts, samples.sampleRate)
                    }
                })
                .setAudioRecordStateCallback(object : JavaAudioDeviceModule.AudioRecordStateCallback {
                    override fun onWebRtcAudioRecordStart() {
                        // isRecording is set before apply() because refreshOwnRecorder() stops the
                        // private recorder while the SDK records.
                        isRecording = true
                        apply(gate.want(AudioActivationGate.Wants.recording, true))
                    }
                    override fun onWebRtcAudioRecordStop() {
                        isRecording = false
                        apply(gate.want(AudioActivationGate.Wants.recording, false))
                    }
                })
                .setAudioTrackStateCallback(object : JavaAudioDeviceModule.AudioTrackStateCallback {
                    override fun onWebRtcAudioTrackStart() {
                        isPlaying = true
                        apply(gate.want(AudioActivationGate.Wants.playout, true))
                    }
                    override fun onWebRtcAudioTrackStop() {
                        isPlaying = false
                        apply(gate.want(AudioActivationGate.Wants.playout, false))
                    }
                })
                .createAudioDeviceModule()
            // The mute state follows the gate from the start.
            applyMute()
            module!!
        }

    /// Audio-system activation and deactivation, fed through the gate.
    fun systemActivated() = apply(gate.activated())
    fun systemDeactivated() = apply(gate.deactivated())

    private fun apply(step: AudioActivationGate.Step) {
        when (step) {
            AudioActivationGate.Step.start -> unitRunning = true
            AudioActivationGate.Step.stop -> unitRunning = false
            // On wait, unitRunning is kept unless the gate says it should no longer run.
            AudioActivationGate.Step.wait -> if (!gate.shouldRun) unitRunning = false
        }
        // Re-derive the mute state and our own recorder from the new gate state.
        applyMute()
        refreshOwnRecorder()
    }

    private fun applyMute() {
        // Before the module exists there is nothing to mute, so audioDeviceModule() calls this
        // after creating it.
        val mod = module ?: return
        // Mic and speaker are muted whenever the gate forbids running.
        val mute = !gate.mayRun
        mod.setMicrophoneMute(mute)
        mod.setSpeakerMute(mute)
    }

    /// While no SDK recorder runs and capture or metering is wanted, we record ourselves.
    private fun refreshOwnRecorder() {
        // All four must hold. With capture wanted but the SDK recording, no private recorder
        // starts.
        val want = unitRunning && gate.mayRun && (captureWanted || meterWanted) && !isRecording
        synchronized(lock) {
            if (want) {
                if (ownRecorder == null) startOwnRecorder()
            } else if (ownRecorder != null) {
                ownRecording = false
                // The thread sees this at its next loop check, after the current read returns,
                // then stops and releases the recorder in its finally block.
                ownRecorder = null  // exits its read loop, releases the recorder
            }
        }
    }

    private fun startOwnRecorder() {
        val min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // A non-positive result starts no thread, and ownRecorder stays null, so the next refresh
        // tries again.
        if (min <= 0) return
        ownRecording = true
        val t = Thread({
            var rec: AudioRecord? = null
            try {
                // The buffer is at least 480 * 2 * 8 = 7680 bytes, eight blocks of 480 mono 16-bit
                // samples.
                rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 480 * 2 * 8))
            } catch (_: Exception) {}
            if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
                rec?.release()
                // The handle is cleared only if it still points to this thread, so a newer
                // recorder is left alone.
                synchronized(lock) { if (ownRecorder === Thread.currentThread()) { ownRecording = false; ownRecorder = null } }
                return@Thread
            }
            val block = ShortArray(480)
            try {
                rec.startRecording()
                // The loop ends when the stop flag is cleared or the handle points to another
                // thread.
                while (ownRecording && synchronized(lock) { ownRecorder === Thread.currentThread() }) {
                    val n = rec.read(block, 0, block.size)
                    // The block buffer is reused, so each block is copied before it is handed on.
                    // A short read is trimmed to n samples.
                    if (n > 0) recorded(if (n == block.size) block.copyOf() else block.copyOf(n), sampleRate)
                }
            } catch (_: Exception) {} finally {
                try { rec.stop() } catch (_: Exception) {}
                rec.release()
                // The same ownership check as on the failed-start path.
                synchronized(lock) { if (ownRecorder === Thread.currentThread()) ownRecorder = null }
            }
        }, "LucidAudioDevice.capture")
        ownRecorder = t
        t.start()
    }

    /** One funnel for SDK blocks and our own recorder: updates the RMS level, then
     * hands the PCM to [micListener]. */
    private fun recorded(block: ShortArray, rate: Int) {
        var sum = 0.0
        // Samples are scaled to about -1 to 1; a block of all 16384 gives 0.5 per sample and an
        // RMS of 0.5.
        for (s in block) { val v = s / 32768.0; sum += v * v }
        // An empty block gives 0 instead of dividing by zero.
        val rms = if (block.isEmpty()) 0f else sqrt(sum / block.size).toFloat()
        synchronized(lock) { level = rms }
        // The listener runs on the recording thread, outside the lock.
        micListener?.invoke(block, rate)
    }

    val deviceInputSampleRate: Int get() = sampleRate

    companion object {
        /**
         * The same rate is used for the module, the private recorder and deviceInputSampleRate.
         */
        const val sampleRate = 48_000
        /// Process-wide shared instance.
        val shared: LucidAudioDevice by lazy { LucidAudioDevice() }
    }
}
