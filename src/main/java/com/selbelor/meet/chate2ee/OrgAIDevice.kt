/*
 * Decides whether an on-device model request may run, is refused, or is reported unavailable.
 * decide applies checks in order: the covering org's policy, map hash and user permission, then
 * every foreign owner, then the engine's unavailability reason, and last AIAdmission's capacity
 * check against the deadline.
 */
package com.selbelor.meet.chate2ee

object OrgAIDevice {
    val defaultDeadlines: Map<String, Long> =
        mapOf("search" to 20_000L, "catch_up" to 60_000L)

    /**
     * A denied substring anywhere in the id wins, and an empty allowed list then admits every
     * other id.
     */
    fun modelAllowed(models: OrgAIPolicy.Models, id: String): Boolean {
        if (models.denied.any { id.contains(it) }) return false
        if (models.allowed.isEmpty()) return true
        return models.allowed.any { id.contains(it) }
    }

    fun appleFeasible(ai: OrgAIPolicy): Boolean =
        ai.enabled && ai.order.contains("device") && ai.allowDigests.isEmpty() &&
            modelAllowed(ai.models, "apple/apple:foundation")

    fun snippetClass(cid: String, ai: OrgAIPolicy, map: OrgAIMap?): String =
        map?.channelClasses?.get(cid) ?: ai.defaultClass

    fun decide(i: OrgAIDeviceInput): OrgAIDeviceDecision {
        val org = i.orgLabel
        // Falls back to 20 s for an unmapped activity key, and a covered org's policy replaces it
        // below.
        var deadline = defaultDeadlines[AIAdmission.deadlineKey(i.activity)] ?: 20_000L

        if (i.covered) {
            if (!i.policyVerified) return refuse(org, i, "unverified")
            val ai = i.ai
            if (ai == null || !ai.enabled) return refuse(org, i, "policy")
            val map = i.map
            // A missing map, or one whose hash differs from the policy's, counts as unverified.
            if (map == null || map.hashHex != ai.mapSHA256) return refuse(org, i, "unverified")
            if (i.allowed != true) return refuse(org, i, "who")
            if (!appleFeasible(ai)) return refuse(org, i, "policy")
            deadline = ai.deadlineMs(i.activity)
        }

        // Each foreign owner must be pinned with a feasible policy, and the first one that isn't
        // refuses with its own label.
        for (owner in i.foreign) {
            val oai = owner.ai
            if (owner.pinned && oai != null && appleFeasible(oai)) continue
            return OrgAIDeviceDecision.Refuse("policy", OrgAIWords.reason("policy", owner.label))
        }

        i.unavailable?.let { return OrgAIDeviceDecision.Unavailable(it) }

        val out = AIAdmission.maxOutput[i.activity] ?: 512L
        val adm = AIAdmission.admit(
            i.tokensIn, out, 56L, 8L, 128L, "fp16", 4096L,
            i.freeBytes, i.prefillTPS, i.decodeTPS, 0L, deadline,
        )
        if (adm.admitted) return OrgAIDeviceDecision.Run(adm)
        return refuse(org, i, adm.result)
    }

    private fun refuse(org: String, s: OrgAIDeviceInput, code: String): OrgAIDeviceDecision {
        return OrgAIDeviceDecision.Refuse(code, OrgAIWords.reason(code, org, s.cls))
    }
}
