/*
 * Maps Android AudioDeviceInfo type constants onto the router's port kinds; several platform types
 * share one kind and any unlisted type becomes other.
 */
package com.selbelor.meet.call

import android.media.AudioDeviceInfo

/** The kind of audio port. */
enum class AudioPortType {
    builtInMic, builtInReceiver, builtInSpeaker,
    headsetMic, headphones,
    bluetoothHFP, bluetoothA2DP, bluetoothLE,
    carAudio, usbAudio,
    airPlay,
    other;

    companion object {
        /** Map an Android [AudioDeviceInfo] type constant. */
        fun of(type: Int): AudioPortType = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> builtInReceiver
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> builtInSpeaker
            // Only a wired headset maps to headsetMic; wired headphones and line outputs below
            // become headphones, which AudioRoutes never offers as input picks.
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> headsetMic
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_LINE_ANALOG,
            AudioDeviceInfo.TYPE_LINE_DIGITAL,
            AudioDeviceInfo.TYPE_AUX_LINE -> headphones
            // SCO, hearing-aid and BLE-headset ports all become bluetoothHFP, so AudioRoutes
            // offers them as device inputs.
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_HEARING_AID,
            AudioDeviceInfo.TYPE_BLE_HEADSET -> bluetoothHFP
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> bluetoothA2DP
            // HDMI kinds and remote submix share airPlay, which AudioRoutes counts as an external
            // output.
            AudioDeviceInfo.TYPE_HDMI,
            AudioDeviceInfo.TYPE_HDMI_ARC,
            AudioDeviceInfo.TYPE_REMOTE_SUBMIX,
            AudioDeviceInfo.TYPE_HDMI_EARC -> airPlay
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
            AudioDeviceInfo.TYPE_USB_HEADSET -> usbAudio
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> builtInMic
            AudioDeviceInfo.TYPE_BUS -> carAudio
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_BLE_BROADCAST -> bluetoothLE
            else -> other
        }
    }
}
