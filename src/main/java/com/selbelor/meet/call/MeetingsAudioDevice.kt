/*
 * Adapts the app's audio device to the captions module's interface by forwarding each property and
 * call to the wrapped device, so both sides share one state.
 */
package com.selbelor.meet.call

/** Exposes the app's audio device through the captions module's audio device interface. */
class MeetingsAudioDevice(private val device: LucidAudioDevice) : com.selbelor.meet.captions.LucidAudioDevice {
    override var playoutGain: Float
        get() = device.playoutGain
        set(v) { device.playoutGain = v }

    override fun setCaptureWanted(wanted: Boolean) { device.captureWanted = wanted }

    override var micListener: ((ShortArray, Int) -> Unit)?
        get() = device.micListener
        set(v) { device.micListener = v }

    /**
     * Read through a getter on every access, so it follows the device's current input rate rather
     * than a value fixed at construction.
     */
    override val captureSampleRate: Int get() = device.deviceInputSampleRate

    override fun setMeterWanted(wanted: Boolean) { device.meterWanted = wanted }
    override val micLevel: Float get() = device.micLevel
}
