package com.selbelor.meet.call

import com.selbelor.meet.core.bool
import com.selbelor.meet.core.dict
import com.selbelor.meet.core.getLocalizedDescription
import com.selbelor.meet.core.int_
import com.selbelor.meet.core.str
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.SessionDescription

class CallEngine : CallEngineControl {
    val level: StateFlow<LinkLevel>
    val muted: StateFlow<Boolean>
    val sharing: StateFlow<Boolean>

    private suspend fun offer(p: CallPeer, iceRestart: Boolean = false) {
                val constraints = MediaConstraints()
                // IceRestart asks the offer for fresh ICE credentials on the existing connection.
                if (iceRestart) constraints.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
            try {
                val make = makeOffer(p.pc, constraints)
                val offer = tunedOpus(make)
                applyLocal(p.pc, offer)
                // The signature covers exactly the SDP text that was applied locally, which is the
                // tunedOpus output.
                sendSignal(p.id, signed(mapOf("kind" to "offer", "sdp" to mapOf("type" to "offer", "sdp" to offer.description)), p.id, offer.description))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the general catch below does not swallow
                // coroutine cancellation.
                throw e
            } catch (e: Exception) {
                log("call: offer to ${p.name} failed: ${e.getLocalizedDescription()}")
            }
    }
    private suspend fun signal(from: String, data: Map<String, Any?>) {
                val kind = data.str("kind") ?: return
                when (kind) {
                    "offer" -> {
                        val sdp = sdpText(data) ?: return
                        // The fingerprint signature is checked before any peer is looked up or
                        // created, so an unverified offer never leaves a peer behind.
                        if (!CallE2EE.shared.checkFp(from, sdp, data.str("fp_sig"))) {
                            refuseUnverified(from); return
                        }
                        val p = peer(from) ?: makePeer(from, "", "", offerer = false)
                        try {
                            applyRemote(p.pc, tunedOpus(SessionDescription(SessionDescription.Type.OFFER, sdp)))
                            // remoteSet is set only after applyRemote succeeds. If it throws, ICE
                            // candidates keep queueing instead of being added to a connection with
                            // no remote description.
                            p.remoteSet = true
                            // Every transceiver is set to SEND_RECV before the answer is built, so
                            // the answer offers both directions. applySenders then applies the
                            // local media on top.
                            p.pc.transceivers.forEach { it.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV }
                            applySenders(p)
                            flushCandidates(p)
                            val answer = tunedOpus(makeAnswer(p.pc, MediaConstraints()))
                            applyLocal(p.pc, answer)
                            sendSignal(from, signed(mapOf("kind" to "answer", "sdp" to mapOf("type" to "answer", "sdp" to answer.description)), from, answer.description))
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            log("call: answering failed: ${e.getLocalizedDescription()}")
                        }
                    }
                    "answer" -> {
                        val p = peer(from) ?: return
                        val sdp = sdpText(data) ?: return
                        if (!CallE2EE.shared.checkFp(from, sdp, data.str("fp_sig"))) {
                            refuseUnverified(from); return
                        }
                        try {
                            applyRemote(p.pc, tunedOpus(SessionDescription(SessionDescription.Type.ANSWER, sdp)))
                            p.remoteSet = true
                            flushCandidates(p)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            log("call: answer from ${p.name} failed: ${e.getLocalizedDescription()}")
                        }
                    }
                    "ice" -> {
                        val cand = data.dict("candidate") ?: return
                        val sdp = cand.str("candidate") ?: return
                        // A missing sdpMid becomes "" and a missing sdpMLineIndex becomes 0.
                        val ice = IceCandidate(cand.str("sdpMid") ?: "", cand.int_("sdpMLineIndex") ?: 0, sdp)
                        val p = peer(from) ?: return
                        // Candidates that arrive before the remote description is applied are held
                        // here until flushCandidates runs.
                        if (p.remoteSet) p.pc.addIceCandidate(ice) else p.pendingCandidates.add(ice)
                    }
                    "state" -> {
                        val p = peer(from) ?: return
                        p.sharing.value = data.bool("sharing") ?: false
                        p.camera.value = data.bool("camera") ?: false
                        p.muted.value = data.bool("muted") ?: false
                        val phase = data.str("level")
                        // A missing or unrecognised level falls back to full.
                        p.level.value = LinkLevel.from(phase ?: "full") ?: LinkLevel.full
                        val qualityDict = data.dict("quality")
                        val video = qualityDict?.int_("video")
                        val audio = qualityDict?.int_("audio")
                        // Quality steps are kept only when both video and audio are present.
                        // Otherwise they are cleared.
                        p.theirSteps = if (video != null && audio != null) video to audio else null
                        // A missing "want" map or flag means the peer still wants that media.
                        val w = data.dict("want")
                        val wantAudio = if (w == null) true else w.bool("audio") != false
                        val wantVideo = if (w == null) true else w.bool("video") != false
                        // Senders are reapplied only when a want flag actually changes.
                        if (wantAudio != p.wantAudio.value || wantVideo != p.wantVideo.value) {
                            p.wantAudio.value = wantAudio
                            p.wantVideo.value = wantVideo
                            applySenders(p)
                        }
                    }
                }
    }
}
