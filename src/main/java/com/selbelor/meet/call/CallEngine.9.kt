package com.selbelor.meet.call

import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.RelaySettings
import com.selbelor.meet.core.dicts
import com.selbelor.meet.core.localizedDescription
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RtpTransceiver

class CallEngine : CallEngineControl {
    private var client: RelayClient? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the rest of the scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val _joined: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val _room: MutableStateFlow<String> = MutableStateFlow("")
    private val _myPeer: MutableStateFlow<String> = MutableStateFlow<String>("")
    private val _peers: MutableStateFlow<List<CallPeer>> = MutableStateFlow<List<CallPeer>>(emptyList())
    private val _lines: MutableStateFlow<List<ChatLine>> = MutableStateFlow<List<ChatLine>>(emptyList())
    val lines: StateFlow<List<ChatLine>> = _lines
    private val _link: MutableStateFlow<String> = MutableStateFlow("off")
    private val _speaker: MutableStateFlow<String?> = MutableStateFlow(null)
    private val pinned: MutableStateFlow<String?> = MutableStateFlow<String?>(null)
    private val _lateHistory: MutableStateFlow<Boolean> = MutableStateFlow(false)

    // The running reconnect; null when no reconnect is in flight. Nulled by its own
    // completion handler.
    internal var rejoinTask: Job? = null

    private var host: Map<String, Any?>? = null

    private var model: MeetModel? = null

    private var onCaption: ((ChatLine) -> Unit)? = null
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    private var pollTask: Job? = null
    private var holeTask: Job? = null

    // The rseq the followed sequence covers contiguously through, plus the rseqs heard
    // above it while a gap persists.
    private var rseqFloor: Int? = null
    private var rseqAbove: MutableSet<Int> = HashSet()

    private fun dropped(why: String, atOnce: Boolean = false) {
        // A rejoin is already in flight; it owns the next transition.
        if (rejoinTask != null) {
            return
        }
        // Taken before the teardown, so the log shows the time from the drop to the rejoin
        // starting.
        val droppedAt: Long = now()

        pollTask?.cancel()
        pollTask = null

        // Captured before peers and media are torn down, so the task sees the call as it was at
        // the drop.
        val roomName: String = _room.value
        val capturedHost: Map<String, Any?>? = host
        val captionOn: Boolean = _lateHistory.value
        val sfuMedia: Boolean = this.sfuMedia

        for (p in _peers.value) {
            p.pc.close()
        }
        _peers.value = emptyList()
        CallStage.shared.sfu.stop()
        CallE2EE.shared.end()
        stopShare()
        _link.value = "reconnecting"

        // Started lazily so the completion handler is attached before the task runs.
        val task: Job = scope.launch(start = CoroutineStart.LAZY) {
            log(
                "call: dropped from " + roomName + " (" + why + "), rejoining" + (if (atOnce) " at once" else "") +
                    " after " + (now() - droppedAt) + " ms, sfu media " + sfuMedia + ", late history " + captionOn +
                    (if (capturedHost != null) ", hosted" else ""),
            )
        }
        rejoinTask = task
        task.invokeOnCompletion {
            // Clears the slot only if this task still holds it.
            if (rejoinTask == task) {
                rejoinTask = null
            }
        }
        task.start()
    }

    fun presenceAnswered() {
        val c: RelayClient = client ?: return
        // Presence names a different relay than the one the client holds: reconnect there.
        if (_joined.value && pollTask != null && rejoinTask == null) {
            val refreshed: RelaySettings? = model?.currentRelay
            if (CallRejoin.movedOff(host != null, c.relay, refreshed)) {
                dropped("presence moved to " + refreshed?.server)
            }
        }
    }

    /** Whether a line with the same id, or the same rseq, is already among [lines]. */
    private fun known(line: ChatLine, lines: List<ChatLine> = _lines.value): Boolean {
        if (lines.isEmpty()) {
            return false
        }
        return lines.any { it.id == line.id || (line.rseq != null && it.rseq == line.rseq) }
    }

    /** Records a line the followed sequence delivered, advancing the floor while it is
     *  contiguous; an out-of-order line waits above the floor and arms the gap fill. */
    private fun noteRseq(n: Int?) {
        var rseqFloor = rseqFloor

        // Without a floor the sequence isn't being followed, so nothing is tracked. An rseq at or
        // below the floor is a repeat and is ignored.
        if (n == null || rseqFloor == null) return

        if (n > rseqFloor) {
            rseqAbove.add(n)

            // Advances the floor through every waiting rseq that is now contiguous. With floor 4
            // and {6} waiting, n = 5 moves the floor to 5, then to 6, and leaves the set empty.
            while (rseqAbove.remove(rseqFloor + 1)) rseqFloor++

            this.rseqFloor = rseqFloor

            // Only one fill timer runs at a time; it fires 1.5 s after the first gap it sees.
            if (rseqAbove.isNotEmpty() && holeTask == null) {
                holeTask = scope.launch { delay(1500); fillHoles(); holeTask = null }
            }
        }
    }

    /** Fetches what the sequence skipped and splices it in at its place by rseq. */
    private suspend fun fillHoles() {
        val c: RelayClient? = client
        val rseqFloor = rseqFloor

        if (!_joined.value || c == null || rseqFloor == null || rseqAbove.isEmpty()) return

        // The peer id at request time; a rejoin under another id makes the reply stale.
        val generation: String = _myPeer.value
        try {
            val got: Map<String, Any?> = c.get("/v1/room/captions", mapOf("peer" to generation, "after" to rseqFloor.toString(), "limit" to "500"))
            // No splice into a call that ended, or was rejoined as another peer, while the
            // request was in flight.
            if (!_joined.value || _myPeer.value != generation) {
                return
            }
            // Sorted so earlier lines are placed first and later ones land after them.
            val arrived: List<ChatLine> = (got.dicts("lines") ?: emptyList()).map { row -> line(row).copy(source = ChatLine.Source.fetched) }.sortedBy { it.rseq }

            val fresh: MutableList<ChatLine> = mutableListOf()
            var spliced: MutableList<ChatLine> = _lines.value.toMutableList()

            for (line in arrived) {
                if (line.kind != "chat" && line.kind != "caption") {
                    continue
                }

                // Checked against the growing splice, so a line repeated within one reply is added
                // only once.
                if (known(line, spliced)) continue

                // Inserts before the first line whose rseq is above the new one; lines without an
                // rseq count as 0. With rseqs [3, 4, 7], rseq 5 goes in at index 2. A line with no
                // later neighbour, or no rseq, is appended.
                val i: Int = line.rseq?.let { limit -> spliced.indexOfFirst { l -> (l.rseq ?: 0) > limit } } ?: -1

                if (i >= 0) {
                    spliced.add(i, line)
                } else {
                    spliced.add(line)
                }

                fresh.add(line)
            }

            setLines(spliced)
            // The highest rseq known once the holes are filled; never below the old floor.
            val head: Int = (listOf(rseqFloor) + rseqAbove + arrived.mapNotNull(ChatLine::rseq)).maxOrNull() ?: rseqFloor
            this.rseqFloor = head
            rseqAbove = rseqAbove.filter { (it > head) }.toMutableSet()
            log("call: filled a line gap after rseq " + rseqFloor + ": " + fresh.size + " lines")

            // Hand each filled-in caption to the caption listener.
            for (line in fresh) {
                if (line.kind == "caption") {
                    onCaption?.invoke(line)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the fill ends it instead of being logged as a failed fetch.
            throw e
        } catch (e: MeetError) {
            // The relay has nothing to fill from: stop tracking the gap.
            if (e.status == 404) {
                // With the floor cleared, noteRseq ignores every line until a floor is set again.
                this.rseqFloor = null
                rseqAbove = HashSet()
            } else {
                log("call: line gap fetch failed: " + e.localizedDescription)
            }
        } catch (e: Exception) {
            log("call: line gap fetch failed: " + e.localizedDescription)
        }
    }

    fun peer(id: String): CallPeer? = _peers.value.find { it.id == id }

    private fun rtcConfig(): PeerConnection.RTCConfiguration {
        return PeerConnection.RTCConfiguration(iceServers).apply {
            // Unified plan is what lets addTransceiver add separate audio and video transceivers.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Keeps gathering candidates, so new ones can be found after the network changes.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
    }

    private fun makePeer(id: String, name: String, principal: String, offerer: Boolean): CallPeer {
        val observer = PeerObserver()
        val pc: PeerConnection = getFactory().createPeerConnection(rtcConfig(), observer)
            ?: throw MeetError.Message("Could not open a connection.")
        val callPeer: CallPeer = CallPeer(id, name, principal, offerer, pc)
        observer.peer = callPeer

        // A negotiated channel with a fixed id: both sides open it without signalling it.
        val init = DataChannel.Init()
        init.negotiated = true
        // Both sides must use the same id and label for the channel to pair without signalling.
        init.id = 7
        init.ordered = true
        val dc: DataChannel? = pc.createDataChannel("lucid-files", init)

        dc?.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() {}
            override fun onMessage(buffer: DataChannel.Buffer) {
                // The bytes are copied on the callback thread, before the hop to the main-thread
                // scope.
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                val binary: Boolean = buffer.binary
                scope.launch {
                    log("call: " + bytes.size + (if (binary) " binary" else " text") + " bytes on the file channel from " + callPeer.id)
                }
            }
        })
        callPeer.dc = dc

        // The offerer creates the transceivers: one audio, two video.
        if (offerer) {
            val init1 = RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, init1)
            pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, init1)
            pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, init1)
            // Runs after the transceivers exist, since they are what the senders go on.
            applySenders(callPeer)
        }
        // Published only once the channel and transceivers are set up.
        _peers.value = _peers.value + callPeer
        return callPeer
    }

    private fun removePeer(id: String) {
        peer(id)?.let { p ->
            p.dc?.close()
            p.pc.close()
            _peers.value = _peers.value.filterNot { it.id == id }

            // A removed peer must not stay pinned or marked as the speaker.
            if (pinned.value == id) pinned.value = null
            if (_speaker.value == id) _speaker.value = null
        }
    }

}
