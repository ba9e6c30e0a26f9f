package com.selbelor.meet.core

/** A peer on the stage: the presenter, or one entry in the request or raised-hand queue. */
data class StageEntry(val peer: String, val name: String) {
    /** The display name, or "Someone" when the entry carries none. */
    val shownName: String get() = name.ifEmpty { "Someone" }

    companion object {
        /** Null when the input is not a dictionary or has no non-empty `peer`; `name` defaults to "". */
        fun from(any: Any?): StageEntry? {
            val d = dictOf(any) ?: return null
            val peer = str(d, "peer")
            if (peer.isNullOrEmpty()) return null
            return StageEntry(peer, str(d, "name") ?: "")
        }
    }
}
