package com.selbelor.meet.call

import android.content.Context
import android.util.Log

import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.PhoneDTMF
import com.selbelor.meet.core.PhoneMedia
import com.selbelor.meet.core.PhoneStay
import com.selbelor.meet.core.SfuGrant
import com.selbelor.meet.core.localizedDescription

import io.livekit.android.AudioOptions
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.events.collect
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import livekit.org.webrtc.CapturerObserver
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoCapturer
import livekit.org.webrtc.VideoFrame

import kotlin.math.abs

// The large-call media plane: a single LiveKit connection to the media server.
// Media is sent and received only under end-to-end encryption, except while a
// phone stay is active, which runs without it. Without either, the call is
// refused with a voice line.

class CallSfu {
    /**
     * camera and screen are non-null only while their track is published.
     */
    private var camera: Published? = null
    private var engine: CallEngine? = null
    private var events: Job? = null
    private var generation = 0
    private var grant: SfuGrant? = null
    private var phone: PhoneStay? = null
    private var publishAllowed = false
    private var room: Room? = null
    private var screen: Published? = null
    private var tick: Job? = null

    /**
     * The SupervisorJob keeps one failed child from cancelling the rest. Main.immediate runs
     * launches inline when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow("idle")
    val state: StateFlow<String> = _state.asStateFlow()

    private val _participants = MutableStateFlow<List<SfuParticipant>>(emptyList())
    val participants: StateFlow<List<SfuParticipant>> = _participants.asStateFlow()

    private val _speaker = MutableStateFlow<String?>(null)
    val speaker: StateFlow<String?> = _speaker.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    // The renewal reads the current session so a stale one can be ignored.
    private val renewal = SfuRenewal(scope) { generation }

    private val publishFailed = "the media server refused the track"

    val active: Boolean get() = room != null

    // === Lifecycle =========================================================

    // Connect to the media server with a relay grant. Without end-to-end
    // encryption (and outside a phone stay) the call is refused with a voice line.
    suspend fun start(engine: CallEngine, grant: SfuGrant) {
        // This tears down any previous room first, so at most one room is held at a time.
        stop()
        generation += 1
        // Each start and stop bumps generation. The work below checks `session` after every
        // suspension and quietly drops out if a newer start or stop has run.
        val session = generation
        this.engine = engine
        this.grant = grant
        _state.value = "connecting"
        _error.value = ""
        val e2ee = CallE2EE.shared
        val provider = e2ee.keyProvider
        // A phone stay only applies when end-to-end encryption is not active.
        val stay = if (e2ee.active.value) null else CallStage.shared.phone.value
        // The call is refused unless a phone stay applies, or end-to-end encryption is active with
        // a key provider.
        if (stay == null && (!e2ee.active.value || provider == null)) {
            _state.value = "failed"
            _error.value = "This large call is not end-to-end encrypted, so this app will not send or receive its media."
            CallStage.shared.say(_error.value)
            engine.model?.log("sfu: refused, the join answer did not require end-to-end encryption")
            return
        }
        phone = stay
        if (stay == null) {
            try {
                e2ee.begin()
            } catch (e: Exception) {
                // A newer start or stop owns the state now, so this failure is not reported.
                if (session != generation) return
                _state.value = "failed"
                _error.value = "Could not start end-to-end encryption for this large call: " + e.localizedDescription
                CallStage.shared.say(_error.value)
                engine.model?.log("sfu: e2ee start failed " + e.localizedDescription)
                return
            }
        } else {
            engine.model?.log("sfu: phone stay (${stay.kind}), media without end-to-end encryption")
        }
        if (session != generation) return

        val options = RoomOptions(
            // Frame encryption only when not in a phone stay.
            e2eeOptions = if (stay == null && provider != null) E2EEOptions(provider) else null,
            audioTrackPublishDefaults = AudioTrackPublishDefaults(
                audioBitrate = voiceBitrate, dtx = false, red = false,
            ),
        )
        val telecom = CallSystemHooks.telecom
        val overrides = LiveKitOverrides(
            eglBase = CallEngine.eglBase,
            // When the system telecom stack owns audio, LiveKit must not manage it.
            audioOptions = if (telecom?.ownsAudio == true) AudioOptions(
                audioHandler = NoAudioHandler(),
            ) else null,
        )
        val room = LiveKit.create(engine.context.applicationContext, options, overrides)
        this.room = room
        // The static reference lets systemAudio, which has no instance, mute this room's engine.
        // Applying it before connect means the room starts with the current system audio state.
        liveRoom = room
        applyEngineAvailability()
        e2ee.onMediaChange = { gatesChanged() }
        if (stay == null && provider != null) provider.onCurrentIndex = { rekeySenders() }

        // Collection starts before connect, so events raised while connecting still reach onEvent.
        events = scope.launch { room.events.collect { event -> onEvent(room, event) } }
        try {
            // Subscriptions are decided by applySubscriptions, never automatically.
            room.connect(grant.url, grant.token, ConnectOptions(autoSubscribe = false))
            // A stop or restart happened during connect; this room is not adopted and is torn down
            // here.
            if (session != generation) {
                room.disconnect()
                room.release()
                return
            }
            _state.value = "connected"
            engine.model?.log("sfu: connected to ${grant.url} room=${engine.room.value}")
            applyPublishing()
            applySubscriptions()
            refresh()
            startTick(session)
        } catch (e: Exception) {
            if (session != generation) return
            _state.value = "failed"
            _error.value = "Could not reach the media server for this large call: " + e.localizedDescription
            CallStage.shared.say(_error.value)
            engine.model?.log("sfu: connect failed " + e.localizedDescription)
        }
    }

    fun stop() {
        // Bumping generation invalidates any in-flight start and ends the tick loop on its next
        // pass.
        generation += 1
        renewal.cancel()
        tick?.cancel(); tick = null
        events?.cancel(); events = null
        CallE2EE.shared.onMediaChange = null
        CallE2EE.shared.keyProvider?.onCurrentIndex = null
        publishAllowed = false
        phone = null
        CameraFrameSink.shared.tap = null
        CameraFrameSink.screen.tap = null
        camera = null; screen = null
        _participants.value = emptyList()
        _speaker.value = null
        room?.let { owned ->
            room = null
            // liveRoom is cleared only if it still points at this room.
            if (liveRoom === owned) liveRoom = null
            // disconnect + release run on the scope so stop stays synchronous.
            scope.launch {
                owned.disconnect()
                owned.release()
            }
        }
        _state.value = "idle"
    }

    // === Local media =======================================================

    suspend fun setMicrophone(on: Boolean) {
        val room = room ?: return
        if (_state.value != "connected") return
        val enabled = on && mayPublish
        try {
            val participant = room.localParticipant
            // The direct path is taken when enabling, outside a phone stay, or once a microphone
            // publication exists. Only a phone stay with no microphone track yet takes the branch
            // below, so the track exists for later unmuting without audio being sent.
            if (
                enabled
                || phone == null
                || participant.getTrackPublication(Track.Source.MICROPHONE) != null
            ) {
                room.localParticipant.setMicrophoneEnabled(enabled)
            } else {
                // In a phone stay the microphone is created once while muted at the
                // engine, then switched off; the engine mute is restored afterwards.
                room.setMicrophoneMute(true)
                try {
                    participant.setMicrophoneEnabled(true)
                    participant.setMicrophoneEnabled(false)
                } finally {
                    val telecom = CallSystemHooks.telecom
                    // This restores the same engine mute that applyEngineAvailability sets: muted
                    // only while telecom owns audio and the system audio session is inactive.
                    room.setMicrophoneMute(telecom?.ownsAudio == true && !systemAudioActive)
                }
            }
        } catch (e: Exception) {
            engine?.model?.log("sfu: microphone " + e.localizedDescription)
        }
    }

    private val mayPublish: Boolean get() = phone != null || CallE2EE.shared.canPublish
    private val mayVideo: Boolean
        get() {
            val phone = phone
            // During a phone stay, video is allowed only when the stay is a meeting.
            return if (phone != null) phone.meeting else CallE2EE.shared.canPublish
        }

    // Apply a new phone stay to the running connection, only while one is active.
    fun phoneChanged(stay: PhoneStay?) {
        // Passing null is ignored, and so is a change when no stay is running. Entering or leaving
        // a stay takes a new start.
        if (phone == null || stay == null) return
        phone = stay
        gatesChanged()
    }

    // Send a keypad digit; only during a phone stay on a connected call.
    suspend fun sendDtmf(digit: String): Boolean {
        val room = room ?: return false
        // A digit with no DTMF code fails without touching the room.
        val dtmfCode = PhoneDTMF.code(digit) ?: return false
        if (phone == null || _state.value != "connected") return false
        val result = try {
            room.localParticipant.publishDtmf(dtmfCode, digit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            engine?.model?.log("sfu: keypad " + e.localizedDescription)
            return false
        }
        // publishDtmf reports failure through its Result; the failure is logged and false is
        // returned.
        result.exceptionOrNull()?.let { engine?.model?.log("sfu: keypad " + it.localizedDescription) }
        return result.isSuccess
    }

    private suspend fun applyPublishing() {
        val engine = engine ?: return
        if (room == null || _state.value != "connected") return
        val allowed = mayPublish
        // This records the gate the current publishing was applied under; gatesChanged re-applies
        // publishing only when mayPublish differs from it.
        publishAllowed = allowed
        setMicrophone(allowed && !engine.muted.value)
        setCamera(allowed && engine.cameraOn.value)
        setScreen(allowed && engine.sharing.value)
    }

    // Re-apply publishing when the gate flipped, then subscriptions and tiles.
    private fun gatesChanged() {
        scope.launch {
            if (mayPublish != publishAllowed) applyPublishing()
            applySubscriptions()
            refresh()
        }
    }

    // Re-register every published track with the E2EE manager after a key change.
    private fun rekeySenders() {
        val room = room ?: return
        val manager = room.e2eeManager ?: return
        val participant = room.localParticipant
        // Removing and re-adding each sender makes the E2EE manager pick up the new current key
        // index.
        for ((_, publication) in participant.trackPublications) {
            val track = publication.track ?: continue
            manager.removePublishedTrack(track, publication, participant, room)
            manager.addPublishedTrack(track, publication, participant, room)
        }
    }

    // Subscribe only to media allowed to play, and count what is blocked.
    private fun applySubscriptions() {
        val room = room ?: return
        if (_state.value != "connected") return
        val phone = phone
        val e2ee = CallE2EE.shared
        // This counts one per participant whose media may not play, plus one per refused
        // publication of a participant that may play. For example, one blocked participant with
        // three tracks plus one allowed participant with one unencrypted track refused gives 2.
        var blockedMedia = 0
        for (participant in room.remoteParticipants.values) {
            val identity = participant.identity?.value ?: ""
            val sip = participant.kind == Participant.Kind.SIP
            val open = e2ee.mediaAllowed(identity)
            val verified = phone != null && e2ee.verifiedMember(identity)
            // Passing `true` as the encryption flag asks whether this participant may play at all,
            // before any single publication is judged.
            val plays = PhoneMedia.plays(phone, sip, identity, verified, open, true)
            if (!plays) blockedMedia += 1
            val publications = participant.trackPublications.values.mapNotNull { it as? RemoteTrackPublication }
            for (publication in publications) {
                val subscribe = plays && PhoneMedia.plays(phone, sip, identity, verified, open, encrypted(publication))
                if (!subscribe && plays) blockedMedia += 1
                // setSubscribed is called only on a change, so repeated passes send no redundant
                // requests.
                if (publication.subscribed != subscribe) {
                    try {
                        publication.setSubscribed(subscribe)
                    } catch (e: Exception) {
                        engine?.model?.log("sfu: subscription " + e.localizedDescription)
                    }
                }
            }
        }
        if (e2ee.blockedMedia.value != blockedMedia) e2ee.blockedMedia.value = blockedMedia
    }

    suspend fun setCamera(on: Boolean) {
        val room = room ?: return
        if (_state.value != "connected") return
        // Turning the camera off, or losing the video gate, unpublishes and disposes any live
        // camera track.
        if (!on || !mayVideo) {
            val camera = camera ?: return
            CameraFrameSink.shared.tap = null
            this.camera = null
            room.localParticipant.unpublishTrack(camera.track)
            camera.track.dispose()
            return
        }
        if (camera != null) return
        val capturer = TapCapturer(false)
        val track = room.localParticipant.createVideoTrack(
            name = "camera",
            capturer = capturer,
            options = LocalVideoTrackOptions(isScreencast = false),
        )
        // Another camera may already be live, or the room replaced; drop this track.
        if (camera != null || this.room !== room) { track.dispose(); return }
        track.startCapture()
        // The tap is set before publishing so frames flow once the track is live. Every failure
        // path below clears it again.
        CameraFrameSink.shared.tap = capturer::feed
        // `publishVideoTrack` returns false when refused and throws on failure;
        // only a real publication occupies the slot.
        val published = try {
            room.localParticipant.publishVideoTrack(
                track = track,
                options = VideoTrackPublishOptions(
                    name = "camera",
                    source = Track.Source.CAMERA,
                ),
            )
        } catch (e: Exception) {
            CameraFrameSink.shared.tap = null
            track.dispose()
            CallStage.shared.say("Could not send your camera to the large call: " + e.localizedDescription)
            return
        }
        if (!published) {
            CameraFrameSink.shared.tap = null
            track.dispose()
            CallStage.shared.say("Could not send your camera to the large call: " + publishFailed)
            return
        }
        // The slot is filled only after a successful publication, so a failed attempt can be
        // retried.
        camera = Published(track, capturer)
    }

    suspend fun setScreen(on: Boolean) {
        val room = room ?: return
        if (_state.value != "connected") return
        if (!on || !mayVideo) {
            val screen = screen ?: return
            CameraFrameSink.screen.tap = null
            this.screen = null
            room.localParticipant.unpublishTrack(screen.track)
            screen.track.dispose()
            return
        }
        if (screen != null) return
        val capturer = TapCapturer(true)
        val track = room.localParticipant.createVideoTrack(
            name = "screen",
            capturer = capturer,
            options = LocalVideoTrackOptions(isScreencast = true),
        )
        // The same guard as the camera: never publish a second screen track.
        if (screen != null || this.room !== room) { track.dispose(); return }
        track.startCapture()
        CameraFrameSink.screen.tap = capturer::feed
        // Gate like the camera: only a real publication occupies the slot.
        val published = try {
            room.localParticipant.publishVideoTrack(
                track = track,
                options = VideoTrackPublishOptions(
                    name = "screen",
                    source = Track.Source.SCREEN_SHARE,
                ),
            )
        } catch (e: Exception) {
            CameraFrameSink.screen.tap = null
            track.dispose()
            CallStage.shared.say("Could not share your screen in the large call: " + e.localizedDescription)
            return
        }
        if (!published) {
            CameraFrameSink.screen.tap = null
            track.dispose()
            CallStage.shared.say("Could not share your screen in the large call: " + publishFailed)
            return
        }
        screen = Published(track, capturer)
    }

    // === Roster + renderers ================================================

    // Rebuild the tiles from the remote participants and their publications,
    // keeping only members that pass the trust check. Called on events and by
    // the tick.
    fun refresh() {
        val room = room
        if (room == null) { _participants.value = emptyList(); return }
        val e2ee = CallE2EE.shared
        val previous = _participants.value
        val kept = ArrayList<SfuParticipant>()
        var dominant: String? = null
        var dominantLevel = 0.0

        for (connection in room.remoteParticipants.values) {
            val identity = connection.identity?.value ?: ""
            val idFromMetadata = e2ee.sfuPeer(identity)
            // A participant without a metadata id is never shown. During a phone stay it must be a
            // verified member; otherwise its media must be allowed.
            val trusted = if (idFromMetadata == null) false
                          else if (phone != null) e2ee.verifiedMember(identity) else e2ee.mediaAllowed(identity)
            if (!trusted || idFromMetadata == null) continue

            val principal = e2ee.principal(idFromMetadata)
            // Existing tiles are reused by id, so observers of their flows keep working across
            // refreshes. A new tile is made only for a new member.
            var tile = previous.firstOrNull { it.id == idFromMetadata }
                ?: SfuParticipant(idFromMetadata, principal, connection.name ?: "")

            val metaName = connection.name
            // An empty or missing name never overwrites a known one.
            if (!metaName.isNullOrEmpty() && metaName != tile.name.value) tile.name.value = metaName

            var cam: VideoTrack? = null; var scr: VideoTrack? = null
            for (pub in connection.trackPublications.values) {
                if (pub.kind != Track.Kind.VIDEO || pub.muted) continue
                // Outside a phone stay only encrypted video is shown.
                if (phone == null && !encrypted(pub)) continue
                val video = pub.track as? VideoTrack ?: continue
                // With several publications from one source, the last one seen wins.
                when (pub.source) {
                    Track.Source.SCREEN_SHARE -> scr = video
                    Track.Source.CAMERA -> cam = video
                    else -> Unit
                }
            }
            if (tile.camera.value !== cam) tile.camera.value = cam
            if (tile.screen.value !== scr) tile.screen.value = scr
            // muted = every audio publication is muted (or there is none).
            val published = connection.trackPublications.values.filter { it.kind == Track.Kind.AUDIO }
            val mutedAudio = published.all { it.muted }
            if (tile.muted.value != mutedAudio) tile.muted.value = mutedAudio
            val localLevel = connection.audioLevel.toDouble()
            // Small level changes are ignored to limit updates. For example, 0.30 to 0.31 keeps
            // 0.30, while 0.30 to 0.33 is written.
            if (abs(tile.audioLevel.value - localLevel) > 0.02) tile.audioLevel.value = localLevel
            if (tile.speaking.value != connection.isSpeaking) tile.speaking.value = connection.isSpeaking
            // The dominant speaker is the loudest member that is speaking. If nobody is speaking,
            // _speaker keeps its previous value.
            if (connection.isSpeaking && localLevel > dominantLevel) { dominant = idFromMetadata; dominantLevel = localLevel }
            kept.add(tile)
        }
        // Names are sorted case-insensitively. The sort is stable, so equal names keep roster
        // order.
        kept.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name.value })
        // Publish the list only if its membership/order changed; tile state
        // mutates in place.
        if (kept.map { it.id } != previous.map { it.id }) _participants.value = kept
        dominant?.let { if (_speaker.value != it) _speaker.value = it }
    }

    // Refresh every 250 ms until the session changes.
    private fun startTick(gen: Int) {
        tick?.cancel()
        tick = scope.launch {
            while (isActive) {
                delay(250)
                // The loop exits on a session change even if its job was not cancelled.
                if (this@CallSfu.generation != gen) break
                refresh()
            }
        }
    }

    // A dropped connection during a joined call fetches a fresh grant from the
    // relay and starts again.
    private fun reconnect() {
        val engine = engine ?: return
        // A redial happens only while the call is joined and a room is still held.
        if (!engine.joined.value || room == null) return
        _state.value = "reconnecting"
        renewal.start(
            ask = { engine.post("/v1/sfu/token", emptyMap()) },
            use = { fresh ->
                try {
                    // A reply without a grant goes to renewalFailed like any other error.
                    val renewed = SfuGrant.from(fresh) ?: throw MeetError.Message("The relay sent no media server token.")
                    CallE2EE.shared.noteSfuFormat(fresh)
                    start(engine, renewed)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    renewalFailed(e)
                }
            },
            failed = { renewalFailed(it) },
        )
    }

    // A 409 from the relay means this app is too old for the call.
    private fun renewalFailed(e: Exception) {
        _state.value = "failed"
        // The status is read only from a MeetError; any other exception has none.
        val status = (e as? MeetError)?.status
        if (status == 409) CallStage.shared.say("this call needs the newest Lucid app; update Lucid to join it")
        else CallStage.shared.say("Lost the media server for this large call: " + e.localizedDescription)
    }

    private fun onEvent(room: Room, event: RoomEvent) {
        // Arrivals go through gatesChanged so subscriptions are re-decided. Departures and
        // subscription changes only rebuild the tiles.
        when (event) {
            is RoomEvent.ParticipantConnected -> gatesChanged()
            // Subscription policy is a trust gate: apply it when a remote
            // publication arrives.
            is RoomEvent.TrackPublished -> gatesChanged()
            is RoomEvent.ParticipantDisconnected -> refresh()
            is RoomEvent.TrackSubscribed -> refresh()
            is RoomEvent.TrackUnsubscribed -> refresh()
            // The transport died with an error while this room is live: redial.
            is RoomEvent.Disconnected -> if (event.error != null && this.room === room) reconnect()
            else -> Unit
        }
    }

    // === A camera/screen track and the capturer feeding it ===================

    private class Published(val track: LocalVideoTrack, val capturer: TapCapturer)

    companion object {
        /**
         * This is in bits per second: 32 kbps for voice.
         */
        const val voiceBitrate = 32000

        // The room whose engine follows the system audio session.
        @Volatile
        private var liveRoom: Room? = null
        @Volatile
        private var systemAudioActive = false

        // Whether a publication carries any encryption at all.
        private fun encrypted(pub: TrackPublication): Boolean {
            // The enum name is compared, so any encryption type other than NONE counts as
            // encrypted.
            val activeEncryption = pub.encryptionType.toString()
            return activeEncryption != "NONE"
        }

        fun systemAudio(active: Boolean) {
            systemAudioActive = active
            applyEngineAvailability()
        }

        // When the telecom stack owns audio, mute the engine until the system
        // audio session is active.
        private fun applyEngineAvailability() {
            val telecom = CallSystemHooks.telecom ?: return
            // Outside telecom ownership, LiveKit manages audio itself and nothing is muted here.
            if (!telecom.ownsAudio) return
            val room = liveRoom ?: return
            try {
                // Both capture and playback stay muted until the system audio session is active.
                room.setMicrophoneMute(!systemAudioActive)
                room.setSpeakerMute(!systemAudioActive)
            } catch (e: Exception) {
                Log.w("CallSfu", "sfu: engine availability not applied: $e")
            }
        }
    }

    // A VideoCapturer fed from the local frame sink: frames passed to `feed`
    // go straight to the WebRTC capturer observer while capture is running.
    private class TapCapturer(private val screencast: Boolean) : VideoCapturer {
        @Volatile private var observer: CapturerObserver? = null
        @Volatile private var running = false

        override fun initialize(
            surfaceTextureHelper: SurfaceTextureHelper?,
            applicationContext: Context?,
            capturerObserver: CapturerObserver?,
        ) {
            observer = capturerObserver
        }

        /**
         * The requested size and rate are ignored; frames arrive from the sink as they are.
         */
        override fun startCapture(width: Int, height: Int, framerate: Int) {
            running = true
            observer?.onCapturerStarted(true)
        }

        override fun stopCapture() {
            // onCapturerStopped is sent at most once per start.
            if (running) {
                running = false
                observer?.onCapturerStopped()
            }
        }

        override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
            // Frames come from the sink as they are; there is no format to change.
        }

        /**
         * The observer is dropped without a stop notification; later feed calls do nothing.
         */
        override fun dispose() {
            running = false
            observer = null
        }

        override fun isScreencast(): Boolean = screencast

        fun feed(frame: VideoFrame) {
            // Frames are dropped while not running or before initialize supplies an observer.
            if (running) observer?.onFrameCaptured(frame)
        }
    }
}
