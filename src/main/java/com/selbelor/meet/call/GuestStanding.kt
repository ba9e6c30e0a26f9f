package com.selbelor.meet.call

/** How a guest arrived in the call: the standing they show to the room. Three states: verified,
 *  vouched for, or unverified. */
sealed class GuestStanding {
    /** A guest whose identity was verified. [strong] when the method is sso_phr or piv. */
    data class verified(val email: String, val idpLabel: String, val method: String, val by: String) : GuestStanding()
    /** Admitted by [by], but not identity-verified. A vouch, not a verification. */
    data class vouched(val by: String) : GuestStanding()
    /** An unverified guest. */
    data object none : GuestStanding()

    /** Display label for the guest's standing. */
    val label: String get() = when (this) {
        is verified -> "Guest, verified $email ($idpLabel), admitted by $by"
        is vouched -> "Guest, admitted by $by"
        /**
         * `none` is a single object, so it is compared by identity.
         */
        none -> "Guest (not verified)"
    }

    /**
     * True for both verified and vouched guests. Only `none` is not accepted.
     */
    val accepted: Boolean get() = this != none
    /**
     * A vouched guest is never strong, whatever admitted them.
     */
    val strong: Boolean get() = this is verified && (method == "sso_phr" || method == "piv")
}
