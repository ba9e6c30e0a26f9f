package com.selbelor.meet.chate2ee

/**
 * A slash command; [name] is given without the slash.
 */
data class OrgPolicyCommand(val name: String, val description: String, val usage: String)
