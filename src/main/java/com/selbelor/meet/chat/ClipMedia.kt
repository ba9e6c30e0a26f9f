package com.selbelor.meet.chat

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.speech.SpeechRecognizer
import com.selbelor.meet.captions.SpeechTask
import java.io.File
import java.nio.ByteOrder
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** What the clip recorder reads back from a recorded clip: its length, the loudness peaks of its
 *  sound for the waveform, and a transcript made on this phone. */
internal object ClipMedia {

    /** The clip's length in seconds; 0 when the file reports none. */
    fun duration(url: File): Double {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(url.path)
            (r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000.0
        } catch (_: Exception) {
            0.0
        } finally {
            r.release()
        }
    }

    /** The loudest sample (0…1) of each decoded stretch of the clip's sound, in order; empty when
     *  the file has no sound that decodes. */
    suspend fun peaks(url: File): List<Float> = withContext(Dispatchers.IO) {
        val out = ArrayList<Float>()
        decode(url) { pcm, count, _ ->
            var peak = 0
            for (i in 0 until count) peak = maxOf(peak, abs(pcm[i].toInt()))
            out += peak / 32768f
        }
        out
    }

    /** The clip's words in [locale], recognized on this phone; null when on-device recognition is
     *  not available or hears nothing. */
    suspend fun transcript(url: File, locale: String): String? {
        val context = ChatDataInit.context ?: return null
        if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) return null
        // The sound is decoded first, then fed to the recognizer at its own sample rate.
        val blocks = ArrayList<ShortArray>()
        var rate = 0
        withContext(Dispatchers.IO) {
            decode(url) { pcm, count, sampleRate -> rate = sampleRate; blocks += pcm.copyOf(count) }
        }
        if (blocks.isEmpty() || rate <= 0) return null
        val result = CompletableDeferred<String?>()
        return withContext(Dispatchers.Main) {
            val task = SpeechTask(context, locale, onDevice = true, sampleRate = rate) { text, final, failed ->
                if (final || failed) result.complete(if (failed) null else text?.takeIf { it.isNotBlank() })
            }
            try {
                // One-second blocks, so a long clip stays within the recognizer's queue.
                val second = ShortArray(rate)
                var n = 0
                for (b in blocks) for (s in b) {
                    second[n++] = s
                    if (n == rate) { task.append(second.copyOf(), n); n = 0 }
                }
                if (n > 0) task.append(second.copyOf(n), n)
                task.endAudio()
                withTimeoutOrNull(60_000) { result.await() }
            } finally {
                task.cancel()
            }
        }
    }

    /** Decode the file's first audio track to 16-bit PCM, mixed down to mono, handing each
     *  decoded buffer to [block] with its sample count and sample rate. */
    private fun decode(url: File, block: (ShortArray, Int, Int) -> Unit) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(url.path)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            val c = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec = c
            c.configure(format, null, null, 0)
            c.start()
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    val i = c.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val n = extractor.readSampleData(c.getInputBuffer(i)!!, 0)
                        if (n < 0) {
                            c.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            c.queueInputBuffer(i, 0, n, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val o = c.dequeueOutputBuffer(info, 10_000)
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    rate = c.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = c.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (o >= 0) {
                    val buf = c.getOutputBuffer(o)!!
                    buf.position(info.offset).limit(info.offset + info.size)
                    val shorts = buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    val all = ShortArray(shorts.remaining()).also { shorts.get(it) }
                    val ch = maxOf(1, channels)
                    val mono = ShortArray(all.size / ch) { f ->
                        var sum = 0
                        for (k in 0 until ch) sum += all[f * ch + k]
                        (sum / ch).toShort()
                    }
                    if (mono.isNotEmpty()) block(mono, mono.size, rate)
                    c.releaseOutputBuffer(o, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        } catch (_: Exception) {
            // A file that does not decode gives what was decoded so far.
        } finally {
            try { codec?.stop() } catch (_: Exception) {}
            codec?.release()
            extractor.release()
        }
    }
}
