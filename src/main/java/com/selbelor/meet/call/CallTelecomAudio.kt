package com.selbelor.meet.call

import kotlinx.coroutines.flow.StateFlow

/**
 * What the call engine needs from the platform audio route.
 */
interface CallTelecomAudio {
    /** Whether this side owns the call audio. */
    val ownsAudio: Boolean

    /** Whether a system call is in progress. */
    val inCall: Boolean

    /**
     * Audio endpoints currently offered for selection.
     */
    val endpoints: StateFlow<List<CallEndpointInfo>>

    /**
     * The endpoint in use, or null.
     */
    val current: StateFlow<CallEndpointInfo?>

    /** Asks for the audio endpoint [id]. */
    fun requestEndpoint(id: String)

    /** Called before joining [room]. */
    fun willJoin(room: String)

    /** Called once [room] is joined. */
    fun joined(room: String)

    /**
     * Counterpart to [joined], called when [room] is left.
     */
    fun left(room: String)
}
