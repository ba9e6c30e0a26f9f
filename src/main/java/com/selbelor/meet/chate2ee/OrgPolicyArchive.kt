/*
 * Holds a policy's archive settings; OrgPolicyBook reports [since] when archiving turns on.
 */
package com.selbelor.meet.chate2ee

data class OrgPolicyArchive(val principal: String, val device: String, val host: String, val since: Long)
