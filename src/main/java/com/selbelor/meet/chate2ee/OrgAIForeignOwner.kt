package com.selbelor.meet.chate2ee

/** An org together with its optional AI policy and pin state. All
 *  fields are mutable; `ai` may be null. */
data class OrgAIForeignOwner(
    var org: String,
    var label: String,
    var ai: OrgAIPolicy?,
    var pinned: Boolean,
)
