/*
 * Records the microphone as AAC into an MPEG-4 file. `record` builds the `AudioRecord`, the
 * encoder and the muxer on the caller's thread, then starts a worker thread that runs `loop`.
 * `loop` reads PCM chunks, updates `averagePower`, queues samples into the encoder and calls
 * `drain` to hand encoded output to the muxer. The `running` flag is shared between threads: the
 * caller sets it, and the worker reads it. `stop` clears the flag, joins the worker and reports
 * whether a playable file was finished.
 */
package com.selbelor.meet.chat

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import java.io.File
import java.nio.ByteOrder

/** Records the mic into an .m4a file. */
internal class ClipAudioRecorder(private val url: File) {
    /**
     * Volatile so the worker's loop sees `stop` clear it without further synchronisation.
     */
    @Volatile
    private var running = false
    /**
     * Only the worker thread sets this, after the first output format change starts the muxer.
     * Samples that come before that point are dropped, and `muxer.stop` is only tried when this is
     * true.
     */
    private var started = false
    /**
     * This stays null until `record` succeeds, so calling `stop` without a successful `record`
     * joins nothing and returns false.
     */
    private var thread: Thread? = null
    private var wroteAny = false
    private var track = -1

    /** True once the file was finished with at least one encoded sample in it. */
    @Volatile
    private var written = false

    /** The mic's level in dBFS; -160 when silent or not recording. */
    @Volatile
    var averagePower: Float = -160f
        private set

    /** Starts recording on a background thread for at most [forDuration] seconds. */
    fun record(forDuration: Double): Boolean {
        // This has to agree with the `CHANNEL_IN_MONO` passed to `AudioRecord`, because it sizes
        // the encoder's input.
        val channels = 1
        val minBuffer = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // A zero or negative result means the device does not support this rate and format.
        if (minBuffer <= 0) return false

        val input = try {
            // The buffer is the larger of the device minimum and `chunk * 4` bytes, which is 8,192
            // bytes, or two chunks of 16-bit samples.
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuffer, chunk * 4),
            )
        } catch (e: Exception) {
            return false
        }
        if (input.state != AudioRecord.STATE_INITIALIZED) {
            input.release()
            return false
        }

        // These nullable copies let the catch release only what was created before the failure.
        var encoder: MediaCodec? = null
        var output: MediaMuxer? = null
        val codec: MediaCodec
        val muxer: MediaMuxer
        try {
            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                sampleRate,
                channels,
            ).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                // One chunk of 16-bit mono takes 2,048 × 2 × 1 = 4,096 bytes.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, chunk * 2 * channels)
            }
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            encoder = codec
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            muxer = MediaMuxer(url.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            output = muxer
            // startRecording can fail without throwing, so the state is checked.
            input.startRecording()
            check(input.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "not recording" }
        } catch (e: Exception) {
            // Each partly built object is stopped and released, so a failed start holds no mic or
            // codec.
            runCatching { input.stop() }
            input.release()
            encoder?.let {
                runCatching { it.stop() }
                it.release()
            }
            output?.let { runCatching { it.release() } }
            return false
        }

        running = true
        // For example, a 30.0 s limit gives 30 × 44,100 = 1,323,000 frames.
        val maxFrames = (forDuration * sampleRate).toLong()
        val handle = Thread(
            { loop(input, codec, muxer, maxFrames) },
            "com.selbelor.LucidMeet.clip-audio",
        )
        handle.start()
        thread = handle
        return true
    }

    fun stop(): Boolean {
        running = false
        // This blocks until the worker has flushed the encoder and closed the muxer, so `written`
        // holds its final value when it is read.
        thread?.join()
        thread = null
        return written
    }

    /**
     * The MediaCodec / AudioRecord loop that pulls microphone frames into the AAC encoder, drains
     * encoded output into the muxer, and finalises the .m4a when the recording stops, hits the
     * maximum duration or the mic stops delivering.
     */
    private fun loop(
        input: AudioRecord,
        codec: MediaCodec,
        muxer: MediaMuxer,
        maxFrames: Long,
    ) {
        var frames = 0L
        val samples = ShortArray(chunk)
        val info = MediaCodec.BufferInfo()

        try {
            while (true) {
                if (running && frames < maxFrames) {
                    // The last read is clamped so `frames` never passes `maxFrames`. For example,
                    // with 100 frames left, only 100 are read.
                    val wanted = minOf(chunk.toLong(), maxFrames - frames).toInt()
                    val n = input.read(samples, 0, wanted)
                    // A negative `n` is an `AudioRecord` error code. It falls through to the
                    // end-of-stream path below, while zero simply reads again.
                    if (n >= 0) {
                        if (n == 0) continue

                        var sum = 0.0
                        for (i in 0 until n) {
                            // Samples are scaled to the range -1 to 1. For example, an RMS of 0.5
                            // gives 20 × log10(0.5) ≈ -6.02 dBFS, and the result never drops below
                            // -160.
                            val sample = samples[i] / 32_768.0
                            sum += sample * sample
                        }
                        val rms = Math.sqrt(sum / n)
                        averagePower = if (rms > 0) {
                            maxOf(-160f, (20 * Math.log10(rms)).toFloat())
                        } else {
                            -160f
                        }

                        var offset = 0
                        while (offset < n) {
                            // If no input buffer frees up within 10 ms, the output is drained to
                            // release buffers, and the same offset is tried again.
                            val inputIndex = codec.dequeueInputBuffer(10_000L)
                            if (inputIndex < 0) {
                                drain(codec, muxer, info, false)
                                continue
                            }
                            val buffer = codec.getInputBuffer(inputIndex) ?: continue
                            buffer.clear()
                            // `length` counts shorts, so the buffer's free bytes are halved.
                            val length = minOf(n - offset, buffer.remaining() / 2)
                            buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(samples, offset, length)
                            val bytes = length * 2
                            codec.queueInputBuffer(
                                inputIndex,
                                0,
                                bytes,
                                frames * 1_000_000 / sampleRate,
                                0,
                            )
                            frames += length
                            offset += length
                            drain(codec, muxer, info, false)
                        }
                        continue
                    }
                }
                // Stopped, out of time or the mic failed: end the stream and flush the encoder.
                val inputIndex = codec.dequeueInputBuffer(100_000L)
                if (inputIndex >= 0) {
                    codec.queueInputBuffer(
                        inputIndex,
                        0,
                        0,
                        frames * 1_000_000 / sampleRate,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                    )
                }
                drain(codec, muxer, info, true)
                break
            }
        } catch (e: Exception) {
            // The recording ends with whatever was written so far.
        } finally {
            averagePower = -160f
            runCatching { input.stop() }
            input.release()
            runCatching { codec.stop() }
            codec.release()
            // The file counts as written only when the muxer was started, stopped without error
            // and received at least one sample.
            val okay = started && runCatching { muxer.stop() }.isSuccess
            written = okay && wroteAny
            runCatching { muxer.release() }
        }
    }

    /** Moves encoded output into the muxer; at the end, waits for the end-of-stream buffer. */
    private fun drain(codec: MediaCodec, muxer: MediaMuxer, info: MediaCodec.BufferInfo, end: Boolean) {
        var retries = 0
        loop@ while (true) {
            // During recording, the output is polled without waiting. At the end, each poll waits
            // 10 ms.
            val index = codec.dequeueOutputBuffer(info, if (end) 10_000L else 0L)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (!end || ++retries > 300) break@loop
                }
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    if (!started) {
                        // The track is added from the encoder's output format, which is the only
                        // way the muxer receives the codec-specific data. Codec-config buffers are
                        // therefore skipped below.
                        track = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                        started = true
                    }
                }
                index < 0 -> Unit
                else -> {
                    val output = codec.getOutputBuffer(index)
                    if (output != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        if (started) {
                            output.position(info.offset)
                            output.limit(info.offset + info.size)
                            muxer.writeSampleData(track, output, info)
                            wroteAny = true
                        }
                    }
                    // Every dequeued buffer is released, whether or not it was written, so the
                    // encoder never runs out of output buffers.
                    codec.releaseOutputBuffer(index, false)
                    // The loop stops on the end-of-stream buffer; at that point `loop` can finish
                    // the muxer.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break@loop
                }
            }
        }
    }

    companion object {
        /**
         * The rate, bit rate and chunk size feed both `AudioRecord` and the encoder format, so
         * changing one affects the buffer sizing and timestamps above.
         */
        const val sampleRate = 44_100
        const val bitRate = 64_000
        const val chunk = 2_048
    }
}
