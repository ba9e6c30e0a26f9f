package com.selbelor.meet.notify

/**
 * One ordered refresh step.
 *
 * Only the CRL and read-marker steps contact the relay; the rest are local housekeeping.
 */
enum class NotifyRefreshStep {
    /**
     * Declaration order is run order: NotifyRefresh.steps returns entries as they stand when
     * unlocked and keeps this order when locked.
     */
    crl,
    readMarks,
    clearRead,
    deletes,
    levels,
    cache,
    reminders,
    prune,
    ;

    /** The relay route this step contacts, or null for pure local housekeeping. */
    val route: String?
        get() = when (this) {
            crl -> "/v1/crl"
            readMarks -> NotifyRefresh.readsRoute
            else -> null
        }
}
