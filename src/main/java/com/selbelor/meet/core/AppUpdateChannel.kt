package com.selbelor.meet.core

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the App Distribution build for a release announcement: the release's `https://` link
 * if it has one, else the App Tester app, else the tester-apps web page.
 */
object AppUpdateChannel {
    const val DEFAULT = "App Tester"

    private const val TESTER_WEB = "https://appdistribution.firebase.google.com/testerapps"
    private const val TESTER_PACKAGE = "dev.firebase.appdistribution"

    fun open(context: Context, release: AppRelease?) {
        // Links that are not https are ignored and the fallbacks are used.
        val link = release?.link?.takeIf { it.startsWith("https://") }
        val intent = if (link != null) {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        } else {
            // This is null when the tester app is not installed.
            context.packageManager.getLaunchIntentForPackage(TESTER_PACKAGE)
                ?: Intent(Intent.ACTION_VIEW, Uri.parse(TESTER_WEB))
        }
        // Needed when the context is not an Activity, e.g. the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(TESTER_WEB))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
