package com.selbelor.meet.call

import android.Manifest
import android.content.pm.PackageManager
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import livekit.org.webrtc.DataChannel

class CallEngine : CallEngineControl {
    data class CaptionOut(val text: String, val cseq: Int, val ageMs: Int, val durMs: Int) {
        /**
         * linkedMapOf keeps the keys in the order text, cseq, age_ms, dur_ms, and negative ages or
         * durations are sent as 0.
         */
        val body: Map<String, Any?>
            get() = linkedMapOf(
                "text" to text,
                "cseq" to cseq,
                "age_ms" to maxOf(0, ageMs),
                "dur_ms" to maxOf(0, durMs),
            )
    }

    sealed class CaptionAnswer {
        data class Refused(val why: String) : CaptionAnswer()
        data class Stored(val line: Map<String, Any?>) : CaptionAnswer()
    }

    private val _peers = MutableStateFlow<List<CallPeer>>(emptyList())

    // Set up together with the rest of the state in the constructor.
    private val _level: MutableStateFlow<LinkLevel>

    private suspend fun logAudio() {
        val session = LucidAudioDevice.shared
        val dev = audioManager.communicationDevice
        val routeType = dev?.let { AudioPortType.of(it.type).name } ?: ""
        val parts = mutableListOf(
            "playing=${session.isPlaying}",
            "recording=${session.isRecording}",
            "captions=${session.captureWanted}",
            // `mode` is the AudioManager mode
            "mode=${audioManager.mode}",
            // `record` is whether RECORD_AUDIO is granted
            "record=${context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED}",
            "route=${routeType}",
            "in=${routeType}",
            "level=${_level.value.rawValue}",
            "muted=${_muted.value}",
        )
        for (p in _peers.value) {
            // Sum the audio bytes sent (outbound-rtp) and received (inbound-rtp) for this peer
            val st = statsMap(p)
            var sent = 0L
            var recv: Long? = null
            for (s in st.values) {
                if (strOf(s, "kind") != "audio") continue
                if (s.type == "outbound-rtp") sent += (s.members["bytesSent"] as? Number)?.toLong() ?: 0L
                // recv stays null until an inbound audio stat is seen, but it is printed as 0
                // either way; a missing or non-numeric counter adds 0.
                if (s.type == "inbound-rtp") recv = ((recv ?: 0L) + ((s.members["bytesReceived"] as? Number)?.toLong() ?: 0L))
            }
            // Only the first transceiver's sender decides micAttached.
            val sender = p.pc.transceivers.firstOrNull()?.sender
            val attached = sender?.track() != null
            // Sorting by key keeps the link stats in the same order in every log line.
            val links = p.linkStats.entries.sortedBy { it.key }.joinToString(" ") { "${it.key}=${it.value}" }
            // ewJitter is scaled by 1000 for jitter_ms, so 0.0234 logs as 23, and a missing value
            // logs 0.
            val jitMs = ((p.ewJitter ?: 0.0) * 1000.0).roundToInt()
            // Locale.US keeps a dot as the decimal mark, so 0.5 logs as "0.50" on any device.
            parts += "${p.name}: conn=${p.connection.value} micAttached=$attached audioSent=$sent audioRecv=${recv ?: 0L} level=${"%.2f".format(Locale.US, p.audioLevel.value)}"
            parts += "quality=${p.quality.value} sample=${p.sampleQuality} (${p.sampleReason}) jitter_ms=$jitMs $links cam_bps=${p.cameraBitrate} q=${p.steps.video}/${p.steps.audio} their_q=${p.theirSteps?.let { "${it.first}/${it.second}" } ?: "-"} path=${p.path.ifEmpty { "-" }}/${p.proto.ifEmpty { "-" }}"
        }
        log("audio ${parts.joinToString(" ")}")
    }

    fun noteCaption(from: String) {
        _speaker.value = from
        speakerQuietSince = now()
    }

    fun send(text: String, to: CallPeer): Boolean {
        val ch = to.dc ?: return false
        // Nothing is queued: without an open channel the message is dropped and false returned.
        if (ch.state() != DataChannel.State.OPEN) return false
        return ch.send(DataChannel.Buffer(ByteBuffer.wrap(text.encodeToByteArray()), false))
    }

    fun send(binary: ByteArray, to: CallPeer): Boolean {
        val ch = to.dc ?: return false
        if (ch.state() != DataChannel.State.OPEN) return false
        return ch.send(DataChannel.Buffer(ByteBuffer.wrap(binary), true))
    }

    fun bufferedAmount(to: CallPeer): Long {
        val ch = to.dc ?: return 0
        return ch.bufferedAmount()
    }
    var onDataText: ((CallPeer, String) -> Unit)? = null
    var onDataBinary: ((CallPeer, ByteArray) -> Unit)? = null

    private val _muted = MutableStateFlow(false)

    private val _speaker = MutableStateFlow<String?>(null)
    private var speakerQuietSince: Long? = null

    internal fun received(bytes: ByteArray, binary: Boolean, from: CallPeer) {
        // Text arrives as UTF-8 bytes; with no handler set, the message is dropped.
        if (binary) onDataBinary?.invoke(from, bytes) else onDataText?.invoke(from, bytes.decodeToString())
    }
}
