/*
 * Stands in for livekit.org.webrtc.audio.JavaAudioDeviceModule, for the tests (not part of the app):
 * a copy of the served (125) class with its nested types, which test-classes put ahead of it, with
 * what LiveKit 2.26.0 (built for WebRTC 144) calls beyond 125 on its way to a room and a shadow
 * cannot add: the AudioBufferCallback its module builder sets, and requestStopRecording, which a
 * room calls when it disconnects (prewarmRecording, for publishing a microphone, is not here).
 * Recording and playout stay with the served WebRtcAudioRecord and WebRtcAudioTrack; the native
 * module is a handle of the stand-in (NativeWebRtc.kt).
 */
package livekit.org.webrtc.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import java.nio.ByteBuffer
import java.util.concurrent.ScheduledExecutorService
import livekit.org.webrtc.Logging
import org.robolectric.util.ReflectionHelpers
import stubs.webrtc.Held

/**
 * Builds an audio device module from the settings a Builder collects, then passes mute,
 * noise-suppressor and preferred-device calls to the recorder and player that
 * createAudioDeviceModule makes. The only native state is a handle, made lazily and guarded by
 * nativeLock. requestStopRecording holds that same lock while it reads the recorder's private
 * audioThread and calls its stopRecording by reflection. So it depends on those private names of
 * the served WebRtcAudioRecord.
 */
open class JavaAudioDeviceModule private constructor(
    private val context: Context,
    private val audioManager: AudioManager,
    private val audioInput: WebRtcAudioRecord,
    private val audioOutput: WebRtcAudioTrack,
    private val inputSampleRate: Int,
    private val outputSampleRate: Int,
    private val useStereoInput: Boolean,
    private val useStereoOutput: Boolean,
) : AudioDeviceModule {
    private val nativeLock = Any()
    private var nativeAudioDeviceModule = 0L

    class Builder internal constructor(private val context: Context) {
        private var scheduler: ScheduledExecutorService? = null
        private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        private var inputSampleRate = WebRtcAudioManager.getSampleRate(audioManager)
        private var outputSampleRate = WebRtcAudioManager.getSampleRate(audioManager)
        private var audioSource = WebRtcAudioRecord.DEFAULT_AUDIO_SOURCE
        private var audioFormat = WebRtcAudioRecord.DEFAULT_AUDIO_FORMAT
        private var audioTrackErrorCallback: AudioTrackErrorCallback? = null
        private var audioRecordErrorCallback: AudioRecordErrorCallback? = null
        private var samplesReadyCallback: SamplesReadyCallback? = null
        private var playbackSamplesReadyCallback: PlaybackSamplesReadyCallback? = null
        private var audioTrackStateCallback: AudioTrackStateCallback? = null
        private var audioRecordStateCallback: AudioRecordStateCallback? = null
        private var audioBufferCallback: AudioBufferCallback? = null
        private var useHardwareAcousticEchoCanceler = isBuiltInAcousticEchoCancelerSupported()
        private var useHardwareNoiseSuppressor = isBuiltInNoiseSuppressorSupported()
        private var useStereoInput = false
        private var useStereoOutput = false
        private var audioAttributes: AudioAttributes? = null
        private var useLowLatency = false
        private var enableVolumeLogger = true

        fun setScheduler(scheduler: ScheduledExecutorService?): Builder = apply { this.scheduler = scheduler }

        fun setSampleRate(sampleRate: Int): Builder = apply {
            Logging.d(TAG, "Input/Output sample rate overridden to: $sampleRate")
            inputSampleRate = sampleRate
            outputSampleRate = sampleRate
        }

        fun setInputSampleRate(sampleRate: Int): Builder = apply {
            Logging.d(TAG, "Input sample rate overridden to: $sampleRate")
            inputSampleRate = sampleRate
        }

        fun setOutputSampleRate(sampleRate: Int): Builder = apply {
            Logging.d(TAG, "Output sample rate overridden to: $sampleRate")
            outputSampleRate = sampleRate
        }

        fun setAudioSource(audioSource: Int): Builder = apply { this.audioSource = audioSource }

        fun setAudioFormat(audioFormat: Int): Builder = apply { this.audioFormat = audioFormat }

        fun setAudioTrackErrorCallback(callback: AudioTrackErrorCallback?): Builder = apply { audioTrackErrorCallback = callback }

        fun setAudioRecordErrorCallback(callback: AudioRecordErrorCallback?): Builder = apply { audioRecordErrorCallback = callback }

        fun setSamplesReadyCallback(callback: SamplesReadyCallback?): Builder = apply { samplesReadyCallback = callback }

        fun setPlaybackSamplesReadyCallback(callback: PlaybackSamplesReadyCallback?): Builder =
            apply { playbackSamplesReadyCallback = callback }

        fun setAudioTrackStateCallback(callback: AudioTrackStateCallback?): Builder = apply { audioTrackStateCallback = callback }

        fun setAudioRecordStateCallback(callback: AudioRecordStateCallback?): Builder = apply { audioRecordStateCallback = callback }

        /** WebRTC 144: sees each recorded buffer before it is sent (and before the samples-ready callback). */
        fun setAudioBufferCallback(callback: AudioBufferCallback?): Builder = apply { audioBufferCallback = callback }

        fun setUseHardwareNoiseSuppressor(use: Boolean): Builder = apply {
            if (use && !isBuiltInNoiseSuppressorSupported()) Logging.e(TAG, "HW NS not supported")
            useHardwareNoiseSuppressor = use && isBuiltInNoiseSuppressorSupported()
        }

        fun setUseHardwareAcousticEchoCanceler(use: Boolean): Builder = apply {
            if (use && !isBuiltInAcousticEchoCancelerSupported()) Logging.e(TAG, "HW AEC not supported")
            useHardwareAcousticEchoCanceler = use && isBuiltInAcousticEchoCancelerSupported()
        }

        fun setUseStereoInput(use: Boolean): Builder = apply { useStereoInput = use }

        fun setUseStereoOutput(use: Boolean): Builder = apply { useStereoOutput = use }

        fun setUseLowLatency(use: Boolean): Builder = apply { useLowLatency = use }

        fun setAudioAttributes(attributes: AudioAttributes?): Builder = apply { audioAttributes = attributes }

        fun setEnableVolumeLogger(enable: Boolean): Builder = apply { enableVolumeLogger = enable }

        fun createAudioDeviceModule(): JavaAudioDeviceModule {
            Logging.d(TAG, "createAudioDeviceModule")
            Logging.d(TAG, if (useHardwareNoiseSuppressor) "HW NS will be used." else "HW NS will not be used.")
            Logging.d(TAG, if (useHardwareAcousticEchoCanceler) "HW AEC will be used." else "HW AEC will not be used.")
            if (useLowLatency && Build.VERSION.SDK_INT >= 26) Logging.d(TAG, "Low latency mode will be used.")
            // 125's recorder takes no buffer callback: it gets each recorded buffer on the way to the
            // samples-ready callback, in the samples' own bytes, so what it changes is what follows.
            val buffers = audioBufferCallback
            val samples = samplesReadyCallback
            val recorded = if (buffers == null) samples else SamplesReadyCallback { s ->
                buffers.onBuffer(ByteBuffer.wrap(s.data), s.audioFormat, s.channelCount, s.sampleRate, s.data.size, System.nanoTime())
                samples?.onWebRtcAudioRecordSamplesReady(s)
            }
            val input = WebRtcAudioRecord(context, scheduler ?: WebRtcAudioRecord.newDefaultScheduler(), audioManager, audioSource,
                audioFormat, audioRecordErrorCallback, audioRecordStateCallback, recorded, useHardwareAcousticEchoCanceler,
                useHardwareNoiseSuppressor)
            val output = WebRtcAudioTrack(context, audioManager, audioAttributes, audioTrackErrorCallback, audioTrackStateCallback,
                playbackSamplesReadyCallback, useLowLatency, enableVolumeLogger)
            return JavaAudioDeviceModule(context, audioManager, input, output, inputSampleRate, outputSampleRate, useStereoInput,
                useStereoOutput)
        }
    }

    enum class AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    interface AudioRecordErrorCallback {
        fun onWebRtcAudioRecordInitError(errorMessage: String?)
        fun onWebRtcAudioRecordStartError(errorCode: AudioRecordStartErrorCode?, errorMessage: String?)
        fun onWebRtcAudioRecordError(errorMessage: String?)
    }

    interface AudioRecordStateCallback {
        fun onWebRtcAudioRecordStart()
        fun onWebRtcAudioRecordStop()
    }

    enum class AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    interface AudioTrackErrorCallback {
        fun onWebRtcAudioTrackInitError(errorMessage: String?)
        fun onWebRtcAudioTrackStartError(errorCode: AudioTrackStartErrorCode?, errorMessage: String?)
        fun onWebRtcAudioTrackError(errorMessage: String?)
    }

    interface AudioTrackStateCallback {
        fun onWebRtcAudioTrackStart()
        fun onWebRtcAudioTrackStop()
    }

    open class AudioSamples(val audioFormat: Int, val channelCount: Int, val sampleRate: Int, val data: ByteArray)

    fun interface SamplesReadyCallback {
        fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples)
    }

    fun interface PlaybackSamplesReadyCallback {
        fun onWebRtcAudioTrackSamplesReady(samples: AudioSamples)
    }

    /** WebRTC 144: a recorded buffer; returns the capture time to use (0 keeps it). */
    interface AudioBufferCallback {
        fun onBuffer(buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long): Long
    }

    override fun getNativeAudioDeviceModulePointer(): Long = synchronized(nativeLock) {
        if (nativeAudioDeviceModule == 0L) nativeAudioDeviceModule = Held().handle
        nativeAudioDeviceModule
    }

    /**
     * This stub only zeroes the handle and leaves its entry in the table. The library also
     * releases the native reference it holds. A later getNativeAudioDeviceModulePointer call makes
     * a new handle.
     */
    override fun release() {
        synchronized(nativeLock) { nativeAudioDeviceModule = 0L }
    }

    override fun setSpeakerMute(mute: Boolean) {
        Logging.d(TAG, "setSpeakerMute: $mute")
        audioOutput.setSpeakerMute(mute)
    }

    override fun setMicrophoneMute(mute: Boolean) {
        Logging.d(TAG, "setMicrophoneMute: $mute")
        audioInput.setMicrophoneMute(mute)
    }

    override fun setNoiseSuppressorEnabled(enabled: Boolean): Boolean {
        Logging.d(TAG, "setNoiseSuppressorEnabled: $enabled")
        return audioInput.setNoiseSuppressorEnabled(enabled)
    }

    fun setPreferredInputDevice(preferredInputDevice: AudioDeviceInfo?) {
        Logging.d(TAG, "setPreferredInputDevice: $preferredInputDevice")
        audioInput.setPreferredDevice(preferredInputDevice)
    }

    /** WebRTC 144: stops the microphone if it is recording (its thread runs); else nothing. */
    fun requestStopRecording() {
        synchronized(nativeLock) {
            if (ReflectionHelpers.getField<Any?>(audioInput, "audioThread") != null) {
                ReflectionHelpers.callInstanceMethod<Boolean>(audioInput, "stopRecording")
            }
        }
    }

    companion object {
        private const val TAG = "JavaAudioDeviceModule"

        @JvmStatic fun builder(context: Context): Builder = Builder(context)

        @JvmStatic fun isBuiltInAcousticEchoCancelerSupported(): Boolean = WebRtcAudioEffects.isAcousticEchoCancelerSupported()

        @JvmStatic fun isBuiltInNoiseSuppressorSupported(): Boolean = WebRtcAudioEffects.isNoiseSuppressorSupported()
    }
}
