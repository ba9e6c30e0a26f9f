package com.selbelor.meet.call

import android.media.AudioManager
import com.selbelor.meet.chate2ee.ChatE2EEService
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.bool
import com.selbelor.meet.core.dicts
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.core.str
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import livekit.org.webrtc.AudioTrack

class CallEngine : CallEngineControl {

    // ── peer + UI state ─────────────────────────────────────────────
    private val _myPeer = MutableStateFlow("")
    private val _peers = MutableStateFlow<List<CallPeer>>(emptyList())
    private val _recording = MutableStateFlow<Set<String>>(emptySet())
    private val _recordingPaused = MutableStateFlow<Set<String>>(emptySet())
    private val _recordingRequests = MutableStateFlow<List<Map<String, Any?>>>(emptyList())
    private val _recordingAdmissionPending = MutableStateFlow(false)
    private val _recordingConsentError = MutableStateFlow("")
    private val _recordingConsentBusy = MutableStateFlow(false)
    private val _link = MutableStateFlow("idle")
    private val _muted = MutableStateFlow(false)
    private val _speaker = MutableStateFlow<String?>(null)
    private val pinned = MutableStateFlow<String?>(null)
    internal val _notice = MutableStateFlow<String?>(null)

    // ── my media ────────────────────────────────────────────────────
    private var micTrack: AudioTrack? = null

    // ── bindings + lifecycle ────────────────────────────────────────
    private var client: RelayClient? = null
    private var onJoined: (() -> Unit)? = null
    private var onLeft: (() -> Unit)? = null
    private var pollTask: Job? = null
    internal var rejoinTask: Job? = null
    private var model: MeetModel? = null
    /**
     * SupervisorJob keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // ── call start time; null = not in a call ───────────────────────
    private val _joinedAt = MutableStateFlow<Long?>(null)

    // ── late-join history catch-up
    private val _lateHistory = MutableStateFlow(false)

    // ── relay-strain adaptation
    private var relayStrainAt: Long? = null
    private val _relayWeak = MutableStateFlow(false)
    private var monitorTask: Job? = null

    // ── hole-punch task ─────────────────────────────────────────────
    private var holeTask: Job? = null

    // ── e2ee rseq gate ──────────────────────────────────────────────
    private var rseqFloor: Int? = null
    private var rseqAbove: MutableSet<Int> = HashSet()

    // ── CRL verification source ─────────────────────────────────────

    private fun crlSource(c: RelayClient): E2EECRLSource = object : E2EECRLSource {}

    // ── recording admission/control ───────────────────────────────────
    private suspend fun admitRecordingParticipant(members: List<Map<String, Any?>>) {
        // Admission runs once per pending state. The flag is cleared before any side effect, so a
        // repeated call returns at once and cannot re-enable the mic or send offers twice.
        if (!_recordingAdmissionPending.value) return
        _recordingAdmissionPending.value = false
        // The mic is only turned on at admission, and it honours a mute chosen while waiting.
        micTrack?.setEnabled(!_muted.value)
        onJoined?.invoke()
        for (member in members) {
            val id = str(member, "peer") ?: continue
            // Offers go only to members who are not this peer and not already known. A member
            // without a "peer" id is skipped.
            if (id != _myPeer.value && peer(id) == null) {
                val fresh = makePeer(id, str(member, "name") ?: "",
                    str(member, "principal") ?: "", true).also {
                    it.weak.value = bool(member, "weak") == true
                }
                offer(fresh)
            }
        }
    }

    suspend fun answerRecordingConsent(request: String, accepted: Boolean) {
        // Only one consent request can be in flight. Later calls return silently until the finally
        // block clears the busy flag.
        if (_recordingConsentBusy.value) return
        _recordingConsentBusy.value = true
        _recordingConsentError.value = ""
        try {
            val r = post("/v1/recording/consent", mapOf("request" to request, "accepted" to accepted))
            if (bool(r, "ok") != true) throw MeetError.Message("Recording consent was not acknowledged. Try again.")
            val updated = _recordingRequests.value.toMutableList()
            val i = updated.indexOfFirst { str(it, "request") == request }
            if (i >= 0) {
                // The list is rebuilt rather than mutated so that the new value differs and the
                // StateFlow emits it.
                updated[i] = updated[i] + ("accepted" to accepted)
                _recordingRequests.value = updated
            }
            // Declining while admission is still pending tears the call down. The return skips
            // admission, and finally still clears the busy flag.
            if (!accepted && _recordingAdmissionPending.value) {
                leave()
                _notice.value = "You declined recording and did not join the call."
                return
            }
            // Admission happens only when the reply explicitly reports false. A missing key leaves
            // the participant pending.
            if (bool(r, "admission_pending") == false) {
                admitRecordingParticipant(dicts(r, "members") ?: emptyList())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _recordingConsentError.value = e.localizedDescription
        } finally {
            _recordingConsentBusy.value = false
        }
    }

    // ── join / leave ─────────────────────────────────────────────────
    override suspend fun leave() {
        leave(false)
    }

    suspend fun leave(keepScreen: Boolean) {
        CallStage.shared.leaving(this, keepScreen)
        CallE2EE.shared.end()
        ChatE2EEService.shared.enterRoom("", "")
        ChatE2EEService.shared.setOnRoomKeys(null)
        pollTask?.cancel(); pollTask = null
        rejoinTask?.cancel(); rejoinTask = null
        monitorTask?.cancel(); monitorTask = null
        holeTask?.cancel(); holeTask = null
        rseqFloor = null; rseqAbove = HashSet()
        _lateHistory.value = false
        relayStrainAt = null
        _relayWeak.value = false
        // Client and peer id are captured first because both are cleared below, after the /leave
        // post that needs them.
        val c = client
        val self = _myPeer.value
        for (p in _peers.value) {
            p.dc?.close(); p.pc.close()
        }
        _peers.value = emptyList()
        stopCamera(); stopShare()
        if (!keepScreen) setJoined(false)
        // With keepScreen the call screen stays and shows "connecting" instead of "idle".
        _link.value = if (keepScreen) "connecting" else "idle"
        _speaker.value = null; pinned.value = null
        _joinedAt.value = null
        _recording.value = emptySet(); _recordingPaused.value = emptySet(); _recordingRequests.value = emptyList()
        _recordingAdmissionPending.value = false
        _recordingConsentError.value = ""
        // /leave is only sent when there was a client and this side had been given a peer id.
        if (c != null && self.isNotEmpty()) {
            // A failed /leave is not surfaced to the user.
            try {
                c.post("/v1/leave", mapOf("peer" to self), 5)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {}
        }
        client = null
        _myPeer.value = ""
        model?.setCurrentRoom("")
        // Release audio unless the system call integration owns it.
        if (CallSystemHooks.telecom?.ownsAudio != true) releaseAudio()
        onLeft?.invoke()
    }

    // ── audio output route ───────────────────────────────────────────
    val audioOptions: StateFlow<List<AudioOutputOption>> = MutableStateFlow<List<AudioOutputOption>>(emptyList())
    val audioCurrent: StateFlow<String> = MutableStateFlow("speaker")

    private val audioManager: AudioManager get() = context.getSystemService(AudioManager::class.java)
}
