package com.selbelor.meet.chate2ee

// One org app entry of the org policy.
data class OrgPolicyApp(
    val principal: String,
    val device: String,
    val name: String,
    val type: String,
    val scope: String,
    val host: String,
    val description: String,
    val iconSHA256: String,
    val commands: List<OrgPolicyCommand>,
    val crossOrg: List<String>,
) {
    // True when the app's scope is "all".
    val readsEverything: Boolean get() = scope == "all"
}
