/*
 * Decides whether the watch feature is on, returning a state plus a user-facing reason; evaluate
 * checks sign-in, then allowed, and picks an off reason only after a denial.
 */
package com.selbelor.meet.watch

import com.selbelor.meet.chate2ee.OrgPolicy
import java.time.Instant

object WatchGate {
    data class Result(val state: String, val reason: String) {
        val isOn: Boolean
            get() = state == "on"

        companion object {
            val on: Result = Result("on", "")
            val signedOut: Result = Result("signed-out", "Sign in to Lucid on your phone.")
            fun off(reason: String): Result = Result("off", reason)
        }
    }

    // Outside an organization the watch is always allowed; inside one, a current policy must allow it.
    fun allowed(
        policy: OrgPolicy?,
        inOrg: Boolean,
        now: Instant,
    ): Boolean {
        if (!inOrg) return true
        if (policy == null) return false
        // Any watch value other than exactly "allow" denies.
        return !policy.expired(now) && policy.watch == "allow"
    }

    fun evaluate(
        signedIn: Boolean,
        policy: OrgPolicy?,
        inOrg: Boolean,
        now: Instant,
    ): Result {
        if (!signedIn) return Result.signedOut
        if (allowed(policy, inOrg, now)) return Result.on
        // Reached only inside an organization, because allowed returns true outside one; for
        // example, an unexpired policy whose watch is not "allow" falls through to turnedOff.
        if (policy == null) {
            return Result.off("Lucid on the watch is waiting for your organization's policy. Open Lucid on your phone.")
        }
        if (policy.expired(now)) return Result.off(WatchWire.expired(policy.label))
        return Result.off(WatchWire.turnedOff(policy.label))
    }
}
