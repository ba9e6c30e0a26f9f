package com.selbelor.meet.core

/**
 * One guest email claim: the address plus whether the claim marks it as verified.
 *
 * This does not assert the email is possessed at call time and does not prove identity.
 */
data class GuestEmail(
    val email: String,
    val verified: Boolean,
) {
    /** Display line, e.g. "guest@mail.example (verified)". */
    val line: String
        get() = "$email (${if (verified) "verified" else "not verified"})"

    /**
     * from() returns null instead of throwing, so callers skip a claim with no usable email.
     */
    companion object {
        /**
         * Parse one claim object ({email, email_verified}). Null when the email is absent or
         * empty after trim, so it's simply not shown rather than rendered blank.
         */
        fun from(d: Map<String, Any?>): GuestEmail? {
            val email = d.str("email")?.trim().orEmpty()
            if (email.isEmpty()) return null
            // Only a Boolean true marks it verified; the string "true" or 1 reads as not verified.
            // Longer addresses are cut to 254 characters.
            return GuestEmail(email = email.take(254), verified = d["email_verified"] == true)
        }
    }
}
