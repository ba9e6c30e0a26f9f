package com.selbelor.meet.chate2ee

// Org-scoped DM sets.

object ChatDMSet {
    /// The policies in [from] that cover either device, deduplicated by policy hash.
    fun policies(a: String, b: String, from: List<OrgPolicy>): List<OrgPolicy> {
        val seen = HashSet<String>()
        // Coverage is filtered first, so only covering policies are recorded. The first policy per
        // hash wins, and the order of [from] is kept.
        return from.filter { it.covers(a) || it.covers(b) }.filter { seen.add(it.hashHex) }
    }

    /// The conversation's `pols` value: the sorted distinct policy hashes of `policies`.
    fun pols(policies: List<OrgPolicy>): List<ByteArray> =
        policies.map { it.hashHex }.distinct().sorted().map { ChatE2EE.unhex(it)!! }

    /// Archive devices implied by `policies`, deduplicated.
    fun archiveDevices(policies: List<OrgPolicy>): List<ChatE2EE.DeviceRef> =
        policies.mapNotNull { it.archiveRef }.distinct()

    /// The wrap's membership hash must equal hash(people + archive devices of the wrap's policy
    /// set), and any org whose policy the pinned record has advanced past this wrap's must have an
    /// unchanged archive device. [pinned] supplies a locally pinned policy for an org, when one is
    /// known, else null.
    fun membersOK(
        wrapMembers: ByteArray,
        people: List<ChatE2EE.DeviceRef>,
        a: String,
        b: String,
        named: List<OrgPolicy>,
        pinned: (String) -> OrgPolicy?,
    ): Boolean {
        // All named policies are checked, including ones that cover neither device.
        for (p in named) {
            val local = pinned(p.org) ?: continue
            // A pinned policy with an equal or lower seq never rejects. Only a strictly newer one
            // with a different archive device does.
            if (local.seq > p.seq && local.archiveRef != p.archiveRef) return false
        }
        val polSet = policies(a, b, named)
        return ChatE2EE.setHash((people + archiveDevices(polSet)).distinct()).contentEquals(wrapMembers)
    }
}
