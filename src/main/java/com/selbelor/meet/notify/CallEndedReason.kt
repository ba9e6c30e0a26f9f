package com.selbelor.meet.notify

/** Why a call ended. */
enum class CallEndedReason {
    /**
     * Passed to reportCallEnded to tell the system why the call ended.
     */
    failed,
    remoteEnded,
    unanswered,
    answeredElsewhere,
    declinedElsewhere,
}
