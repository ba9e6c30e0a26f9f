package com.selbelor.meet.chate2ee

import java.time.Instant

/**
 * An Org-policy pin examined against the clock. [policy] is null when nothing
 * remains in force; [notice] is empty unless an expired policy of the Host's
 * own org is still shown.
 */
data class OrgPolicyInForce(
    val policy: OrgPolicy?,
    val expired: Boolean,
    val notice: String,
    val mayAddApps: Boolean,
) {
    companion object {
        /**
         * Examine a [policy] pin against [now]. An expired policy is kept, with a
         * notice, only when [isOwnOrg] is true; apps may be added only while it
         * has not expired.
         */
        fun of(policy: OrgPolicy?, isOwnOrg: Boolean, now: Instant): OrgPolicyInForce {
            if (policy == null) return OrgPolicyInForce(null, false, "", false)
            // A policy still in force is kept for any org, and only then may apps be added.
            if (!policy.expired(now)) return OrgPolicyInForce(policy, false, "", true)
            // An expired policy of another org is dropped entirely, though still reported as
            // expired with no notice.
            if (!isOwnOrg) return OrgPolicyInForce(null, true, "", false)
            return OrgPolicyInForce(policy, true, OrgPolicyRules.expiredNotice(policy.label), false)
        }
    }
}
