package com.selbelor.meet.chate2ee

import kotlinx.serialization.Serializable

/**
 * Persisted AI map pins, one per org, kept like [OrgPolicyPins]: a map is never replaced by a
 * lower seq nor by a different map at the same seq.
 */
@Serializable
data class OrgAIMapPins(
    var pins: MutableMap<String, OrgPolicyPins.Pin> = mutableMapOf(),
) {
    /** Pins [map] for its org; true when the pin changed. [label] names the org in refusals. */
    @Throws(OrgPolicyError::class)
    fun apply(map: OrgAIMap, label: String): Boolean {
        val pin = pins[map.org]
        if (pin != null) {
            if (map.seq < pin.seq) throw OrgPolicyError(OrgAIMapRules.rolledBack(label))
            if (map.seq == pin.seq) {
                if (pin.hash != map.hashHex) throw OrgPolicyError(OrgAIMapRules.twoVersions(label))
                return false
            }
        }
        pins[map.org] = OrgPolicyPins.Pin(map.seq, map.hashHex, map.wire)
        return true
    }
}
