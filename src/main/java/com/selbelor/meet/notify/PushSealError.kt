package com.selbelor.meet.notify

class PushSealError(val reason: Reason) : Exception(reason.name) {
    /** Why a seal failed to open or verify. */
    enum class Reason { noKey, locked, badOrigin, badSeal, wrongLength, badPadding, wrongKind, wrongDevice, stale }

    /** The outcome bucket reported for this error; padding, length and device errors count as no-seal. */
    val outcome: String
        get() =
            when (reason) {
                // wrongLength, badPadding and wrongDevice share "no_seal" with badSeal, so the
                // reported outcome does not reveal which check failed.
                Reason.noKey -> "unknown_key"
                Reason.locked -> "locked"
                Reason.badOrigin -> "bad_origin"
                Reason.badSeal, Reason.wrongLength, Reason.badPadding, Reason.wrongDevice -> "no_seal"
                Reason.wrongKind -> "wrong_kind"
                Reason.stale -> "stale"
            }

    /**
     * Equality and hashCode use only reason, so two errors with the same reason compare equal.
     */
    override fun equals(other: Any?): Boolean = other is PushSealError && other.reason == reason

    override fun hashCode(): Int = reason.hashCode()
}
