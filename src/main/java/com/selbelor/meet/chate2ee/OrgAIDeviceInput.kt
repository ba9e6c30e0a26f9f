package com.selbelor.meet.chate2ee

// The caller gathers org state and device evidence; `OrgAIDevice` decides.
data class OrgAIDeviceInput(
    var covered: Boolean = false,
    var orgLabel: String = "Your organization",
    var policyVerified: Boolean = false,
    var ai: OrgAIPolicy? = null,
    /** Decoded map, or null = none. */
    var map: OrgAIMap? = null,
    /** Whether the user may use the model; must be true when covered. */
    var allowed: Boolean? = null,
    var cls: String = "",
    var foreign: List<OrgAIForeignOwner> = emptyList(),
    /** search | catch_up (maps the deadline). */
    var activity: String = "search",
    /** Why the model is unavailable, else null. */
    var unavailable: String? = null,
    var tokensIn: Long = 0,
    var prefillTPS: Long? = null,
    var decodeTPS: Long? = null,
    /** Optional memory pressure signal. */
    var freeBytes: Long? = null,
)
