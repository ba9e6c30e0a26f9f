package com.selbelor.meet.notify

import java.util.UUID

/** What to do with an incoming VoIP push. */
sealed class VoIPDecision {
    /** The call is already active — ignore. */
    data object Duplicate : VoIPDecision()

    /** Ring the incoming call. */
    data class Ring(val uuid: UUID, val info: IncomingCallInfo) : VoIPDecision()

    /** Report the call and end it straight away with [reason]. */
    data class EndNow(
        val uuid: UUID,
        val info: IncomingCallInfo,
        val reason: CallEndedReason,
        /** true when the ring time ran out or the push is stale. */
        val missed: Boolean,
    ) : VoIPDecision()

    /** The push couldn't be verified or opened. */
    data object Failed : VoIPDecision()
}
