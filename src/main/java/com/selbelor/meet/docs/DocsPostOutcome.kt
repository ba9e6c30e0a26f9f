package com.selbelor.meet.docs

/** Outcome of posting a document frame: accepted, refused, a membership
 *  problem, or a temporary failure. */
sealed class DocsPostOutcome {
    data class Accepted(val mid: String, val e: Long, val c: Long) : DocsPostOutcome()
    data class Refused(val text: String) : DocsPostOutcome()
    /**
     * Kept apart from Refused so a membership problem can be handled differently from a plain
     * refusal.
     */
    data class Membership(val text: String) : DocsPostOutcome()
    data class Temporary(val text: String) : DocsPostOutcome()
}
