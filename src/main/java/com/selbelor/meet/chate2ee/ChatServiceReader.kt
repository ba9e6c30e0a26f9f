package com.selbelor.meet.chate2ee

/** Who can read the message wherever it lands, resolved from what the
 * sender knows. */
data class ChatServiceReader(
    val principal: String,
    val kind: ChatMemberKind,
    val org: String,
    /** Whether the principal is linked to this exact chat; a linked app
     * needs the "mentions" scope, an unlinked one must read everything. */
    val linked: Boolean,
)
