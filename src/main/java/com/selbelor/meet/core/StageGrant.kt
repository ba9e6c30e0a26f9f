package com.selbelor.meet.core

/** The host's standing permission for one peer to present. */
data class StageGrant(val peer: String, val name: String) {
    companion object {
        /** Null when the input is not a dictionary or has no non-empty `peer`; `name` defaults to "". */
        fun from(any: Any?): StageGrant? {
            val d = dictOf(any) ?: return null
            val peer = str(d, "peer")
            if (peer.isNullOrEmpty()) return null
            return StageGrant(peer, str(d, "name") ?: "")
        }
    }
}
