package com.selbelor.meet.chate2ee

/// Finds own devices that are counted in a signed member set but are not
/// among the devices this device knows as members.
object ChatOwnDevices {
    /// The smallest set of candidates (not already in [base]) that, added to
    /// [base], gives the signed member-set hash [wrapMembers]. Every non-empty
    /// subset is tested, so at most 8 candidates are accepted. null when there
    /// are no candidates, more than 8, or no subset matches.
    fun hidden(wrapMembers: ByteArray, base: List<ChatE2EE.DeviceRef>, candidates: List<ChatE2EE.DeviceRef>): List<ChatE2EE.DeviceRef>? {
        // Sorting by device fixes which subset each mask selects, so the result is the same on
        // every run.
        val candidates = candidates.toSet().minus(base.toSet()).sortedBy { it.device }
        var best: List<ChatE2EE.DeviceRef>? = null
        if (!candidates.isEmpty() && candidates.size <= 8) {
            // Each n is a bitmask over the sorted candidates. For example, 3 candidates give masks
            // 1 to 7. The cap of 8 limits this to 255 hashes.
            for (n in 1 until (1 shl candidates.size)) {
                val subset = candidates.filterIndexed { i, _ -> (1 shl i) and n != 0 }
                // The size test is strictly smaller, so among equal-size matches the lowest mask
                // wins.
                if ((best == null || subset.size < best.size) &&
                    ChatE2EE.setHash(base + subset).contentEquals(wrapMembers)
                ) {
                    best = subset
                }
            }
        }
        return best
    }
}
