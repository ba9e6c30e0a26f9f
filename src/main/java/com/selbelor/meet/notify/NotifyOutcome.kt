package com.selbelor.meet.notify

/**
 * The outcome of handling one push, with the raw string value used for it.
 */
enum class NotifyOutcome(val rawValue: String) {
    /**
     * These strings are the external form that of() matches, so changing one breaks that lookup.
     */
    preview("preview"),
    noPreviewSetting("no_preview_setting"),
    noSeal("no_seal"),
    locked("locked"),
    unknownKey("unknown_key"),
    badOrigin("bad_origin"),
    wrongKind("wrong_kind"),
    replay("replay"),
    stale("stale"),
    crlStale("crl_stale"),
    erased("erased"),
    oldEpoch("old_epoch"),
    unknownConv("unknown_conv"),
    noKey("no_key"),
    notVerified("not_verified"),
    tooBig("too_big"),
    timeout("timeout");

    companion object {
        /**
         * Unknown strings give null.
         */
        fun of(raw: String): NotifyOutcome? = entries.firstOrNull { it.rawValue == raw }
    }
}
