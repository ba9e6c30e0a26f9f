/*
 * Turns an update-feed entry into a release and decides whether it is newer than the installed
 * app; version order decides first, and the build number only breaks ties.
 */
package com.selbelor.meet.core

/** What the feed offers. */
data class AppRelease(val version: String, val build: Int, val channel: String, val link: String) {
    val label: String get() = if (build > 0) "$version ($build)" else version

    /**
     * Is this release strictly newer than the installed one? Same version → compare the build.
     */
    val isNewerThanInstalled: Boolean
        get() {
            // E.g. feed and installed version equal (c is 0), feed build 6, installed build 5: the
            // release counts as newer.
            val c = AppVersion.compare(version, AppVersion.installed)
            return when {
                c > 0 -> true
                c < 0 -> false
                else -> build > AppVersion.installedBuild
            }
        }

    companion object {
        operator fun invoke(d: Map<String, Any>?): AppRelease? {
            d ?: return null
            val v = d.str("version") ?: return null
            // A version with no numeric parts gives no release.
            if (AppVersion.numbers(v).isEmpty()) return null
            return AppRelease(v, d.int("build") ?: 0,
                d.str("channel") ?: AppUpdateChannel.DEFAULT, d.str("link") ?: "")
        }
    }
}
