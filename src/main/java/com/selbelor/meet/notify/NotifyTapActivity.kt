/*
 * Handles a notification tap in a short-lived activity. It installs the notify center, turns the
 * intent into a tap request, and removes the delivered notification whose id is in the lucid.id
 * extra. It then passes the request to the shared call-notification handler, brings the launch
 * activity forward and finishes.
 */
package com.selbelor.meet.notify

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.selbelor.meet.core.AppCallNotifications
import com.selbelor.meet.core.NotifyTapRequest

class NotifyTapActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotifyCenter.install(this)
        val request: NotifyTapRequest = NotifyCenter.tap(intent)
        intent.getStringExtra("lucid.id")?.let { NotifyCenter.removeDelivered(listOf(it)) }
        AppCallNotifications.shared.handle(request) {}
        // Bring the app's launch activity forward after handling the tap.
        packageManager.getLaunchIntentForPackage(packageName)?.apply {
            // REORDER_TO_FRONT brings an existing instance to the front instead of stacking a new
            // one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(this)
        }
        finish()
    }
}
