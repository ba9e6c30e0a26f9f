package com.selbelor.meet.call

/**
 * Pure routing policy: it touches no platform API and only decides what to
 * offer, what is current and what to apply.
 *
 * A selected device is never outlived — if it is gone, the choice falls back
 * to automatic.
 */
object AudioRoutes {

    /** Stable id of the phone-receiver option (not a platform port `uid`). */
    const val receiverID = "receiver"

    /** Stable id of the loudspeaker option (not a platform port `uid`). */
    const val speakerID = "speaker"

    /** Input port types offered as explicit device picks. */
    val deviceInputs: Set<AudioPortType> = setOf(
        AudioPortType.headsetMic, AudioPortType.bluetoothHFP,
        AudioPortType.carAudio, AudioPortType.usbAudio
    )

    /** Port types that carry audio out to an external device. */
    val externalOutputs: Set<AudioPortType> = setOf(
        AudioPortType.headphones, AudioPortType.bluetoothA2DP, AudioPortType.bluetoothHFP,
        AudioPortType.bluetoothLE, AudioPortType.carAudio, AudioPortType.usbAudio,
        AudioPortType.airPlay, AudioPortType.headsetMic
    )

    // ── what to offer ────────────────────────────────────────────────────

    /** The external-route devices worth offering, de-duplicated by `uid`. */
    fun devices(inputs: List<AudioPort>): List<AudioPort> =
        inputs.filter { deviceInputs.contains(it.type) }.distinctBy { it.uid }

    /** The pick sheet, in a fixed order: Phone (when present) →
     *  Speaker → devices. [hasReceiver] is false on a device without an earpiece. */
    fun options(devices: List<AudioPort>, hasReceiver: Boolean): List<AudioOutputOption> {
        val out = mutableListOf<AudioOutputOption>()
        if (hasReceiver) {
            out += AudioOutputOption(receiverID, "Phone", AudioOutputOption.Kind.receiver, "iphone")
        }
        out += AudioOutputOption(speakerID, "Speaker", AudioOutputOption.Kind.speaker, "speaker.wave.3.fill")
        // Devices keep the order given, after Phone and Speaker.
        for (d in devices) {
            // The option id is the port uid, so current() and resolve() can match it back to a
            // port.
            out += AudioOutputOption(d.uid, name(d), AudioOutputOption.Kind.device, symbol(d))
        }
        return out
    }

    /** The name to show for an external device; falls back to one for its type. */
    fun name(port: AudioPort): String {
        val reported = port.name.trim()
        // This generic label says nothing useful, so it is treated like an empty name.
        if (reported.isNotEmpty() && reported != "Headset Microphone") return reported
        return when (port.type) {
            AudioPortType.headsetMic -> "Headphones"
            AudioPortType.carAudio -> "Car"
            AudioPortType.usbAudio -> "USB audio"
            else -> "Bluetooth"
        }
    }

    /** The symbol for an external device. */
    fun symbol(port: AudioPort): String = when (port.type) {
        AudioPortType.headsetMic, AudioPortType.usbAudio -> "headphones"
        AudioPortType.carAudio -> "car.fill"
        else -> if (port.name.contains("airpods", ignoreCase = true)) "airpods" else "headphones"
    }

    // ── what “now” is ────────────────────────────────────────────────────

    /**
     * The id of the route carrying the call now: the speaker or receiver when the
     * first output is built in, else the first of [inputs] that is among [devices],
     * else that output's uid. With no output at all it is the speaker.
     */
    fun current(
        outputs: List<AudioPort>,
        inputs: List<AudioPort>,
        devices: List<AudioPort>
    ): String {
        // With no output reported yet, the speaker is shown as current.
        val out = outputs.firstOrNull() ?: return speakerID
        return when (out.type) {
            AudioPortType.builtInSpeaker -> speakerID
            AudioPortType.builtInReceiver -> receiverID
            else -> {
                val ids = devices.map { it.uid }.toSet()
                // The active device input is preferred so the id matches a device option. If no
                // input is a device, the output uid is returned and may match no option.
                inputs.firstOrNull { ids.contains(it.uid) }?.uid ?: out.uid
            }
        }
    }

    // ── what to apply ────────────────────────────────────────────────────

    /**
     * The routing decision: whether to force the built-in loudspeaker and which
     * input to prefer. Pure data, so the policy is testable without an audio engine.
     */
    fun plan(choice: AudioChoice, devices: List<AudioPort>, externalOutput: Boolean): AudioPlan {
        // Resolve first so a pick for a vanished device plans as automatic rather than preferring
        // a missing port.
        return when (val c = resolve(choice, devices)) {
            AudioChoice.automatic ->
                // Earpiece unless something external carries audio; the loudspeaker
                // is never forced while an output is present.
                AudioPlan(loudspeaker = !externalOutput && devices.isEmpty(), preferredInput = null)
            AudioChoice.receiver ->
                AudioPlan(loudspeaker = false, preferredInput = AudioPlan.builtInMic)
            AudioChoice.speaker ->
                AudioPlan(loudspeaker = true, preferredInput = AudioPlan.builtInMic)
            is AudioChoice.device ->
                // Select the port with the loudspeaker off.
                AudioPlan(loudspeaker = false, preferredInput = c.uid)
        }
    }

    /** Collapses a pick for a device that is no longer connected to automatic. */
    fun resolve(choice: AudioChoice, devices: List<AudioPort>): AudioChoice {
        val c = choice
        if (c is AudioChoice.device) {
            // Matching is by uid only, so the pick survives only while that uid is still listed.
            return if (devices.any { it.uid == c.uid }) choice else AudioChoice.automatic
        }
        return choice
    }

    /**
     * The choice to reconcile with after a route change. A newly connected
     * device drops any pick (it is automatic now); otherwise a pick for a device
     * that is gone resolves to automatic and any other choice is kept.
     */
    fun choice(
        after: RouteChangeReason,
        choice: AudioChoice,
        devices: List<AudioPort>
    ): AudioChoice {
        // A new device overrides every pick, including receiver or speaker, so the call follows
        // the newly connected device.
        if (after == RouteChangeReason.newDeviceAvailable) return AudioChoice.automatic
        return resolve(choice, devices)
    }

    /** Whether a route change warrants re-applying the current route at all. */
    fun reapplies(reason: RouteChangeReason): Boolean = when (reason) {
        // Any other reason leaves the applied route untouched.
        RouteChangeReason.newDeviceAvailable,
        RouteChangeReason.oldDeviceUnavailable,
        RouteChangeReason.wakeFromSleep,
        RouteChangeReason.noSuitableRouteForCategory -> true
        else -> false
    }
}
