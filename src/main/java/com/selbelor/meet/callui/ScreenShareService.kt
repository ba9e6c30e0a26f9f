package com.selbelor.meet.callui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import com.selbelor.meet.call.CallEngine

/**
 * Foreground service of the mediaProjection type used while the screen is being shared.
 *
 * Shows an ongoing "Sharing your screen" notification with a Stop action, so the user
 * can see that capture is live and end it.
 */
class ScreenShareService : Service() {

    /**
     * Stop is checked before any notification work, so a Stop tap never re-posts the notification
     * or calls startForeground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop is handled here so the notification's Stop action tears the share down.
        if (intent?.action == actionStop) {
            ScreenShare.shared.stop(CallEngine.shared)
            stopSelf()
            // START_NOT_STICKY means the system will not restart the service after the process is
            // killed. The user must start a new share.
            return START_NOT_STICKY
        }
        ensureChannel()

        // Request codes 0 and 1 keep this PendingIntent apart from the content one.
        // FLAG_UPDATE_CURRENT refreshes an existing match instead of adding another.
        val stopPending = PendingIntent.getService(
            this,
            0,
            Intent(this, ScreenShareService::class.java).setAction(actionStop),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // This can be null. The notification then has no content intent, and tapping its body does
        // nothing.
        val openApp = packageManager.getLaunchIntentForPackage(packageName)
        val contentPending = openApp?.let {
            PendingIntent.getActivity(
                this,
                1,
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        val notification = Notification.Builder(this, channelID)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle("Sharing your screen")
            .setContentText("Everyone in the call can see your screen.")
            .setOngoing(true)
            .setContentIntent(contentPending)
            .addAction(Notification.Action.Builder(null, "Stop", stopPending).build())
            .build()

        // This must run before serviceStarted below, so capture begins only once the service is in
        // the foreground with the mediaProjection type.
        startForeground(notificationID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)

        // Now in the foreground — let ScreenShare finish starting capture.
        ScreenShare.shared.serviceStarted(this)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun ensureChannel() {
        // IMPORTANCE_LOW shows the status-bar icon without a sound or a heads-up banner.
        val channel = NotificationChannel(
            channelID,
            "Screen sharing",
            NotificationManager.IMPORTANCE_LOW,
        )
        // Creating a channel that already exists does nothing, so calling this on every start is
        // harmless.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    companion object {
        /** Handled in onStartCommand to stop the share rather than (re)start it. */
        const val actionStop = "com.selbelor.meet.SCREEN_SHARE_STOP"
        const val channelID = "screen_share"
        /**
         * A fixed ID means each start replaces the same notification rather than stacking new
         * ones.
         */
        const val notificationID = 47683
    }
}
