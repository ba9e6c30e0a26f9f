package com.selbelor.meet.chate2ee

/**
 * The organization's video policy: the background choice, the team image
 * used when the background is `team`, and the change rule.
 */
data class OrgPolicyVideo(val background: String, val teamImage: String, val change: String) {
    /** Locked images change under organizational control only: 'refuse'. */
    val locked: Boolean get() = change == "refuse"

    /** The background marker: `team:<name>` for a team image, else the background itself. */
    val marker: String get() =
        if (background == "team") "team:$teamImage" else background
}
