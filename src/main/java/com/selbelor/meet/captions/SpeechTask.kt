package com.selbelor.meet.captions

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue

internal class SpeechTask(
    context: Context,
    localeID: String,
    onDevice: Boolean,
    sampleRate: Int,
    private val onResult: (text: String?, final: Boolean, failed: Boolean) -> Unit,
) {
    /**
     * The read end pipe[0] goes to the recognizer. The write end pipe[1] is owned and closed by
     * the writer thread.
     */
    private val pipe = ParcelFileDescriptor.createPipe()
    /**
     * Holds at most 256 blocks. append drops blocks beyond that instead of blocking.
     */
    private val queue = ArrayBlockingQueue<ByteArray>(256)
    private val recognizer =
        if (onDevice) {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        } else {
            SpeechRecognizer.createSpeechRecognizer(context)
        }

    /**
     * Written by listener callbacks and cancel(), read by append(), so it must be volatile.
     */
    @Volatile
    private var done = false

    private val writer =
        Thread(
            {
                try {
                    // Closing the write end when the loop ends gives the recognizer end-of-stream.
                    ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use { stream ->
                        while (true) {
                            val block = queue.take()
                            // Identity check, so a real zero-length block from append(pcm, 0) is
                            // still written.
                            if (block === end) break

                            stream.write(block)
                        }
                    }
                } catch (_: IOException) {
                } catch (_: InterruptedException) {
                }
            },
            "speech-pipe",
        )

    init {
        recognizer.setRecognitionListener(
            object : RecognitionListener {
                override fun onResults(results: Bundle?) {
                    // Only the first final result or error is reported. Later callbacks are
                    // ignored.
                    if (done) return

                    done = true
                    // This may pass null text if the bundle has no recognition list.
                    onResult(first(results), true, false)
                }

                override fun onPartialResults(partialResults: Bundle?) {
                    if (done) return

                    first(partialResults)?.let {
                        // Empty partial transcripts are not forwarded.
                        if (it.isNotEmpty()) onResult(it, false, false)
                    }
                }

                override fun onError(error: Int) {
                    if (done) return

                    done = true
                    onResult(null, false, true)
                }

                override fun onReadyForSpeech(params: Bundle?) {}

                override fun onBeginningOfSpeech() {}

                override fun onRmsChanged(rmsdB: Float) {}

                override fun onBufferReceived(buffer: ByteArray?) {}

                override fun onEndOfSpeech() {}

                override fun onEvent(
                    eventType: Int,
                    params: Bundle?,
                ) {}
            },
        )

        val intent = intent(localeID)
        // Feed the recognizer from the pipe's read end as mono 16-bit PCM at the given rate.
        intent.putExtra("android.speech.extra.PREFER_OFFLINE", onDevice)
        intent.putExtra("android.speech.extra.AUDIO_SOURCE", pipe[0])
        intent.putExtra("android.speech.extra.AUDIO_SOURCE_CHANNEL_COUNT", 1)
        intent.putExtra("android.speech.extra.AUDIO_SOURCE_ENCODING", AudioFormat.ENCODING_PCM_16BIT)
        intent.putExtra("android.speech.extra.AUDIO_SOURCE_SAMPLING_RATE", sampleRate)

        writer.start()
        recognizer.startListening(intent)
    }

    // Queue count 16-bit samples as little-endian PCM for the recognizer. Non-blocking; if the queue is
    // full the append is dropped rather than stalling the caller.
    fun append(
        pcm: ShortArray,
        count: Int = pcm.size,
    ) {
        if (done) return

        // Each sample becomes two bytes, low byte first. For example, 0x1234 gives 0x34, 0x12, and
        // -1 gives 0xFF, 0xFF.
        val bytes = ByteArray(count shl 1)
        for (i in 0 until count) {
            val v = pcm[i].toInt()
            bytes[2 * i] = (v and 0xFF).toByte()
            bytes[2 * i + 1] = (v shr 8 and 0xFF).toByte()
        }

        queue.offer(bytes)
    }

    // Tell the writer to finish and stream end-of-audio so the recognizer returns its final result.
    // If the queue was full, discard pending audio and force room for the sentinel.
    fun endAudio() {
        if (!queue.offer(end)) {
            queue.clear()
            queue.offer(end)
        }
    }

    // Abandon this recognition: stop listening, release the recognizer, stop the writer and close the
    // read end of the pipe.
    fun cancel() {
        done = true
        recognizer.cancel()
        recognizer.destroy()

        queue.clear()
        // Wakes the writer if it is blocked in take() so the thread exits.
        queue.offer(end)

        try {
            // A write still in progress then fails with IOException, which the writer swallows.
            pipe[0].close()
        } catch (_: IOException) {
        }
    }

    companion object {
        // Sentinel offered to the writer queue to end the audio. Compared by identity, so it can't be
        // mistaken for a real PCM block.
        private val end = ByteArray(0)

        internal fun intent(localeID: String): Intent =
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeID)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_ENABLE_FORMATTING, "quality")
    }

    private fun first(b: Bundle?): String? = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
}
