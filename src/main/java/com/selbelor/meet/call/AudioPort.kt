package com.selbelor.meet.call

import android.media.AudioDeviceInfo

/** One audio port as the router sees it: its stable uid, name, kind. */
data class AudioPort(
    val uid: String,
    val name: String,
    val type: AudioPortType
) {
    /**
     * A missing product name becomes an empty string, which AudioRoutes.name replaces with a label
     * for the type.
     */
    companion object {
        /** The uid of an Android [AudioDeviceInfo] is its id. */
        fun of(info: AudioDeviceInfo): AudioPort =
            AudioPort(info.id.toString(), info.productName?.toString().orEmpty(), AudioPortType.of(info.type))
    }
}
