package com.selbelor.meet.callui

import com.selbelor.meet.call.CallPeer
import com.selbelor.meet.call.SfuParticipant

// ----------------------------------------------------------------------------------
// Unified participant model — one tile type for both call modes.
// ----------------------------------------------------------------------------------

/** One participant tile. Either a [Mesh] peer (WebRTC) or an [Sfu] person (LiveKit). */
sealed class Tile {
    /**
     * This is read through on every access, so it always matches the wrapped peer's or person's
     * current id.
     */
    abstract val id: String
    data class Mesh(val peer: CallPeer) : Tile() { override val id get() = peer.id }
    data class Sfu(val person: SfuParticipant) : Tile() { override val id get() = person.id }
}
