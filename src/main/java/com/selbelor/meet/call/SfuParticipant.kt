/*
 * Holds one participant's fixed identity plus live state, each field a MutableStateFlow whose
 * updates collectors observe.
 */
package com.selbelor.meet.call

import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.MutableStateFlow

class SfuParticipant(
    val id: String,
    val principal: String,
    name: String,
) {
    val name = MutableStateFlow(name)
    /**
     * Camera and screen tracks stay null until one is assigned.
     */
    val camera = MutableStateFlow<VideoTrack?>(null)
    val screen = MutableStateFlow<VideoTrack?>(null)
    /**
     * A new participant starts out muted.
     */
    val muted = MutableStateFlow(true)
    val speaking = MutableStateFlow(false)
    val audioLevel = MutableStateFlow(0.0)
}
