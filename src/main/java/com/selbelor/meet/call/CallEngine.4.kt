package com.selbelor.meet.call

import android.media.AudioManager
import com.selbelor.meet.chate2ee.CJSON
import com.selbelor.meet.chate2ee.ChatE2EEService
import com.selbelor.meet.chate2ee.ChatKind
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.dict
import com.selbelor.meet.core.int
import com.selbelor.meet.core.str
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The call engine: relay client, chat timeline and audio routing.
 */
class CallEngine : CallEngineControl {

    private var client: RelayClient? = null

    private var commListener: android.media.AudioManager.OnCommunicationDeviceChangedListener? = null
    private var routeObserver: android.media.AudioDeviceCallback? = null
    private var telecomWatch: kotlinx.coroutines.Job? = null

    // Engine-scoped (cancellable).
    private val scope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Main.immediate
    )

    private val _myPeer = MutableStateFlow("")
    private val _lines = MutableStateFlow<List<ChatLine>>(emptyList())
    private val _externalRoute = MutableStateFlow(false)
    private val _audioOptions = MutableStateFlow<List<AudioOutputOption>>(emptyList())
    private val _audioCurrent = MutableStateFlow("")
    /**
     * Output starts on the built-in receiver until a choice or route change replaces it.
     */
    private var audioChoice: AudioChoice = AudioChoice("receiver")

    /** Configures the audio session: the mode, the route, and (once) the device and
     * Telecom observers. */
    private fun configureAudioSession() {
        val am = audioManager
        // In-communication mode only when the system call doesn't own the audio.
        if (!applyAudioOwner()) { am.setMode(AudioManager.MODE_IN_COMMUNICATION) }
        applyRoute()
        // routeObserver guards both registrations: the device callback and the
        // communication-device listener are added together, once.
        if (routeObserver == null) {
            val cb = object : android.media.AudioDeviceCallback() {
                override fun onAudioDevicesAdded(addedDevices: Array<out android.media.AudioDeviceInfo>) {
                    scope.launch { devicesAdded() }
                }
                override fun onAudioDevicesRemoved(removedDevices: Array<out android.media.AudioDeviceInfo>) {
                    scope.launch { devicesRemoved() }
                }
            }
            routeObserver = cb
            am.registerAudioDeviceCallback(cb, null)
            val listener = AudioManager.OnCommunicationDeviceChangedListener {
                scope.launch { commDeviceChanged() }
            }
            commListener = listener
            am.addOnCommunicationDeviceChangedListener(context.mainExecutor, listener)
        }
        // Watch the system Telecom call once it exists.
        val telecom = CallSystemHooks.telecom
        // The watch and the one-time sync start only for the first Telecom session seen.
        if (telecom != null && telecomWatch == null) {
            telecomWatch = scope.launch { watchTelecom(telecom) }
            scope.launch { syncTelecom(telecom) }
        }
    }

    private fun releaseAudio() {
        val am = audioManager
        // The pinned device is cleared before leaving communication mode.
        am.clearCommunicationDevice()
        am.setMode(AudioManager.MODE_NORMAL)
    }

    /** Tells the audio gate whether the system call owns the audio; returns that. */
    private fun applyAudioOwner(): Boolean {
        val telecom = CallSystemHooks.telecom
        val owns = telecom != null && telecom.ownsAudio
        LucidAudioDevice.shared.gate.systemActivates = owns
        return owns
    }

    override fun systemAudioActivated() {
        // Runs first so the gate's systemActivates flag is current before the device is activated.
        applyAudioOwner()
        LucidAudioDevice.shared.systemActivated()
        CallSfu.systemAudio(true)
        applyRoute()
        log("call: audio session activated by the system call mode=" + audioManager.mode)
    }

    /**
     * Neither the gate flag nor the route is changed here.
     */
    override fun systemAudioDeactivated() {
        LucidAudioDevice.shared.systemDeactivated()
        CallSfu.systemAudio(false)
        log("call: audio session deactivated by the system call mode=" + audioManager.mode)
    }

    fun chooseAudio(id: String) {
        audioChoice = AudioChoice(id)
        // Any id other than "receiver" or "speaker" is logged as "device", so device ids stay out
        // of the log.
        log("call: audio output chosen " + (if (id != "receiver" && id != "speaker") "device" else id))
        applyRoute()
    }

    internal fun routeChanged(reason: RouteChangeReason) {
        audioChoice = AudioRoutes.choice(reason, audioChoice, AudioRoutes.devices(availablePorts()))
        // Some reasons re-apply the route; the rest only republish the current state.
        if (AudioRoutes.reapplies(reason)) {
            applyRoute()
            return
        }
        refreshRoute()
    }

    /** The Telecom session, only while it owns the audio. */
    private fun telecomOwns(): CallTelecomAudio? {
        val telecom = CallSystemHooks.telecom
        if (telecom != null && telecom.ownsAudio) {
            return telecom
        }
        return null
    }

    private fun endpointPort(e: CallEndpointInfo): AudioPort =
        AudioPort(
            e.id,
            e.name,
            // Telecom endpoint type codes.
            when (e.type) {
                1 -> AudioPortType.builtInReceiver
                2 -> AudioPortType.bluetoothHFP
                3 -> AudioPortType.headsetMic
                4 -> AudioPortType.builtInSpeaker
                5 -> AudioPortType.airPlay
                else -> AudioPortType.other
            },
        )

    private fun availablePorts(): List<AudioPort> {
        val audio = telecomOwns()
        if (audio != null) {
            // Telecom's endpoints are used while it owns the audio, otherwise the AudioManager's
            // devices; both become AudioPort values.
            return audio.endpoints.value.map { endpointPort(it) }
        }
        return audioManager.availableCommunicationDevices.map { AudioPort.of(it) }
    }

    private fun currentPort(): AudioPort? {
        val audio = telecomOwns()
        if (audio != null) {
            return audio.current.value?.let { endpointPort(it) }
        }
        return audioManager.communicationDevice?.let { AudioPort.of(it) }
    }

    private fun applyRoute() {
        val ports = availablePorts()
        val devices = AudioRoutes.devices(ports)
        val cur = currentPort()
        val externalNow = cur != null && AudioRoutes.externalOutputs.contains(cur.type)
        val plan = AudioRoutes.plan(audioChoice, devices, externalNow)
        fun of(type: AudioPortType): AudioPort? = ports.firstOrNull { it.type == type }
        var target: AudioPort? = when {
            plan.loudspeaker -> of(AudioPortType.builtInSpeaker)
            // A preferred input of "builtInMic" means the built-in receiver.
            plan.preferredInput == "builtInMic" -> of(AudioPortType.builtInReceiver)
            plan.preferredInput != null -> ports.firstOrNull { it.uid == plan.preferredInput }
            else -> null
        }
        val audio = telecomOwns()
        if (audio != null) {
            if (target == null) {
                // While Telecom owns the audio a target is always sought: with no planned port,
                // the last entry of the device list is used.
                target = devices.lastOrNull()
            }
            // Only asks Telecom to switch when the wanted endpoint differs from the current one,
            // so repeated route passes do not send duplicate requests.
            if (target != null && audio.current.value?.id != target.uid) {
                audio.requestEndpoint(target.uid)
            }
        } else {
            val am = audioManager
            if (target != null) {
                // The port uid is matched against the device id in decimal string form.
                val info = am.availableCommunicationDevices.firstOrNull { it.id.toString() == target.uid }
                // Sets the device only when it is not already the communication device.
                if (info != null && am.communicationDevice?.id != info.id) {
                    am.setCommunicationDevice(info)
                }
            } else {
                // No target: drop a pinned loudspeaker so the default route applies.
                val dev = am.communicationDevice
                // Only a pinned loudspeaker is cleared; any other pinned device stays as it is.
                if (dev != null && AudioPortType.of(dev.type) == AudioPortType.builtInSpeaker) {
                    am.clearCommunicationDevice()
                }
            }
        }
        refreshRoute()
    }

    /** Publishes the audio options, the current output and the external-route flag. */
    internal fun refreshRoute() {
        val ports = availablePorts()
        val devices = AudioRoutes.devices(ports)
        val hasReceiver = ports.any { it.type == AudioPortType.builtInReceiver }
        val options = AudioRoutes.options(devices, hasReceiver)
        val cur = currentPort()
        val current = AudioRoutes.current(listOfNotNull(cur), listOfNotNull(cur), devices)
        if (_audioOptions.value != options) {
            _audioOptions.value = options
        }
        if (_audioCurrent.value != current) {
            _audioCurrent.value = current
        }
        val external = cur != null && AudioRoutes.externalOutputs.contains(cur.type)
        if (_externalRoute.value != external) {
            _externalRoute.value = external
        }
    }

    suspend fun post(path: String, body: Map<String, Any?>): Map<String, Any?> {
        val c = client ?: throw MeetError.Message("Not in a call.")
        if (_myPeer.value.isEmpty()) throw MeetError.Message("Not in a call.")
        // Adding the pair last means this call's peer id replaces any "peer" key the caller put in
        // the body.
        return c.post(path, body + ("peer" to _myPeer.value))
    }

    suspend fun get(path: String, query: Map<String, String>): Map<String, Any?> {
        val c = client ?: throw MeetError.Message("Not in a call.")
        if (_myPeer.value.isEmpty()) throw MeetError.Message("Not in a call.")
        return c.get(path, query + ("peer" to _myPeer.value))
    }

    // ── Chat ─────────────────────────────────────────────────────────

    /**
     * Send a post: sealed for the room when everyone in the call is in the chat,
     * plain otherwise.
     */
    @Throws(MeetError.Message::class)
    suspend fun sendChat(text: String) {
        val svc = ChatE2EEService.shared
        if (!CallE2EE.shared.everyoneInChat) {
            // Not everyone in the call is in the chat: the message goes plain.
            post("/v1/chat", mapOf("text" to text))
                .let { noteRseq(it.int("rseq")) }
            return
        }
        // Everyone is in the chat but the room is not encrypted: this throws rather than falling
        // back to a plain post.
        if (!svc.roomEncrypted) throw MeetError.Message("This message could not be verified")
        val body = CJSON.obj(
            "t" to CJSON.str(text),
            "m" to CJSON.array(emptyList()),
        )
        val sealed = svc.sealRoom(ChatKind.post, body)
        val resp = post(
            "/v1/chat",
            mapOf("id" to sealed.mid, "enc" to sealed.enc),
        )
        noteRseq(resp.int("rseq"))
    }

    /**
     * Re-opens the timeline lines that are still waiting in the room's sealed book,
     * keeping each line's source.
     */
    fun reopenSealedLines() {
        val waiting = ChatE2EEService.shared.roomWaiting
        if (waiting.isNotEmpty()) {
            var changed = false
            val arr = _lines.value.toMutableList()
            for ((id, view) in waiting) {
                val idx = arr.indexOfFirst { it.id == id }
                if (idx >= 0) {
                    // The line is rebuilt from the sealed view, but its original source is carried
                    // over; waiting ids with no timeline line are skipped.
                    arr[idx] = line(view).copy(source = arr[idx].source)
                    changed = true
                }
            }
            // The timeline is published only when at least one line was replaced.
            if (changed) setLines(arr)
        }
    }

    /** Adds a received event to its line (once per event id) and refreshes the line's reactions. */
    private fun applyLineEvent(m: Map<String, Any?>) {
        val id = m.str("id") ?: return
        val event = m.dict("event") ?: return
        val chatId = event.str("id") ?: return
        val idx = _lines.value.indexOfFirst { it.id == id }
        // Events for lines not yet in the timeline are dropped, not kept for later.
        if (idx < 0) return
        // This map lives in the companion object, so it is shared by every engine and outlives any
        // one call.
        val accum = lineEvents[id] ?: emptyList()
        // An event whose id is already stored for this line is ignored, so a repeated delivery
        // does not change the reactions.
        if (accum.any { it.str("id") == chatId }) return
        val next = accum + listOf(event)
        lineEvents[id] = next
        val arr = _lines.value.toMutableList()
        arr[idx] = arr[idx].copy(
            reactions = ChatE2EEService.shared.roomReactions(next, id),
        )
        setLines(arr)
    }

    companion object {
        // Events received per line id.
        private val lineEvents = HashMap<String, List<Map<String, Any?>>>()
    }
}
