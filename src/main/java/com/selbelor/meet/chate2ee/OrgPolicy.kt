package com.selbelor.meet.chate2ee

import java.time.Instant

/**
 * `expires` is in epoch seconds, as expired compares it with the clock in seconds.
 */
class OrgPolicy(
    val org: String,
    val label: String,
    val domains: List<String>,
    val seq: Long,
    val issued: Long,
    val expires: Long,
    val admins: List<String>,
    val archive: OrgPolicyArchive?,
    val archiveReviewers: List<String>,
    val apps: List<OrgPolicyApp>,
    val workflows: List<String>,
    val externalArchives: String,
    val externalApps: List<String>,
    val retention: Map<String, Long>,
    val hash: ByteArray,
    val wire: ByteArray,
    var identity: CJSON? = null,
    var previewsOff: Boolean = false,
    var video: OrgPolicyVideo? = null,
    var ai: OrgAIPolicy? = null,
    var storage: CJSON? = null,
    var watch: String = "refuse",
) {
    /**
     * Empty string when there is no video entry.
     */
    val videoDefault: String get() = video?.marker ?: ""

    val hashHex: String get() = ChatE2EE.hex(hash)

    // Coverage is tested against the domain part of the principal.
    fun covers(principal: String): Boolean =
        OrgPolicyRules.split(principal)?.second?.let { it in domains } ?: false

    /**
     * Fractional seconds: expires 100 counts as expired from 100.000 s on and is live at 99.999 s.
     */
    fun expired(now: Instant): Boolean = expires <= now.toEpochMilli() / 1000.0

    // The app entry whose principal matches the given one.
    fun app(principal: String): OrgPolicyApp? = apps.firstOrNull { it.principal == principal }

    // The org's archive service reference, shaped like a conversation member.
    val archiveRef: ChatE2EE.DeviceRef?
        get() = archive?.let { ChatE2EE.DeviceRef(it.principal, it.device) }

    // Equality is hash identity.
    override fun equals(other: Any?): Boolean =
        other is OrgPolicy && other.hash.contentEquals(hash)

    /**
     * Built from the hash bytes' content to agree with equals, so policies work as map keys.
     */
    override fun hashCode(): Int = hash.contentHashCode()

    override fun toString(): String = "OrgPolicy($org #$seq $hashHex)"
}
