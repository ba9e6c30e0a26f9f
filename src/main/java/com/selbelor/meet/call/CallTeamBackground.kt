package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.OrgPolicyVideo

/**
 * What a call's team-background policy means on this phone: pure decisions over the
 * [OrgPolicyVideo] the engine carries.
 */
object CallTeamBackground {
    const val markerKey = "call.background.default"

    /** Why background segmentation is unavailable. */
    const val segmenterWhy = "person segmentation stopped working on this phone"

    /** Shown while the team background has not arrived; the background is blurred meanwhile. */
    const val notArrived =
        "The team background has not arrived yet, so your background is blurred."

    /** Message for when segmentation failed and [label] requires a background. */
    fun failed(label: String): String =
        "Background blur is off: person segmentation stopped working on this phone. Your camera is off for the others because $label requires a background."

    fun setBy(label: String): String = "Set by $label"

    /** The choice the org's policy starts from: blur, the team image, or none. */
    fun defaultChoice(video: OrgPolicyVideo): String =
        when (video.background) {
            "blur" -> "blur"
            "team" -> "image:org"
            else -> "none"
        }

    /**
     * Settles the choice against the policy marker: the choice stands while the marker is the kept
     * one (or there is no policy), otherwise it resets to the policy's default.
     */
    fun reconcile(
        choice: String,
        kept: String,
        video: OrgPolicyVideo?,
    ): Pair<String, String> {
        // A changed marker means the policy changed, so start over from its default.
        val live = video?.marker ?: ""
        // Same marker: the choice stands, and the returned marker becomes the new kept value.
        if (live == kept) return choice to live
        // Without a policy the live marker is empty, and the choice stays even though it differs
        // from kept.
        if (video == null) return choice to live
        // For example, kept "a", live "b" and background "team" gives ("image:org", "b").
        return defaultChoice(video) to live
    }

    /**
     * The background actually applied: the org default when locked, and none instead of a team
     * image that isn't there.
     */
    fun effective(
        choice: String,
        video: OrgPolicyVideo?,
    ): CallBackground {
        // A locked policy ignores the user's choice and always applies the org default.
        if (video?.locked == true) return CallBackground.from(defaultChoice(video))
        val picked = CallBackground.from(choice)
        // Only the team choice depends on a team image being present.
        if (picked != CallBackground.team) return picked
        // Without a team image there is nothing to draw.
        if ((video?.teamImage ?: "").isEmpty()) return CallBackground.none
        return picked
    }

    /** Whether the org has a team image to offer. */
    fun offersTeam(video: OrgPolicyVideo?): Boolean = (video?.teamImage ?: "").isNotEmpty()

    /** Whether the org locks in a background other than none. */
    fun required(video: OrgPolicyVideo?): Boolean =
        video != null && video.locked && video.background != "none"

    /** Whether downloaded team-background bytes hash to the expected SHA-256. */
    fun matches(
        data: ByteArray,
        sha256: String,
    ): Boolean =
        ChatE2EE.hex(ChatE2EE.sha256(data)) == sha256
}
