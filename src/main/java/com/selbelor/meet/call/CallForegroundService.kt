/*
 * Runs a foreground service with an ongoing call notification so the call survives with the app in
 * the background. The companion's update is the only entry point. It starts the service while
 * joined and the telecom hooks do not own audio, and stops it otherwise, tracking a volatile
 * running flag that onDestroy also clears. Each start rebuilds the channel and notification and
 * asks for foreground types that match the granted permissions.
 */
package com.selbelor.meet.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.selbelor.meet.R

/**
 * Foreground service that keeps the call alive with the app in background. It never touches
 * audio and runs only while in a call and while the telecom integration does not own audio.
 */
class CallForegroundService : Service() {
    companion object {
        private const val channelID = "call-ongoing"
        private const val notificationID = 7301
        private const val extraCamera = "camera"

        @Volatile private var running = false

        /** Starts or stops the service to match the call state; start failures are ignored. */
        fun update(context: Context, joined: Boolean, camera: Boolean) {
            // A null telecom counts as not owning audio, so the service starts; when joined but
            // telecom owns audio, a running service is stopped instead.
            if (joined && CallSystemHooks.telecom?.ownsAudio != true) {
                val intent = Intent(context, CallForegroundService::class.java)
                    .putExtra(extraCamera, camera)
                try {
                    ContextCompat.startForegroundService(context, intent)
                    // Set only after the start call returns; a start that throws leaves the flag
                    // as it was.
                    running = true
                } catch (_: Exception) { }
            } else if (running) {
                context.stopService(Intent(context, CallForegroundService::class.java))
                running = false
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The camera type needs both the extra and a granted CAMERA permission; an extra of true
        // with the permission denied gives false.
        val camera = intent?.getBooleanExtra(extraCamera, false) == true &&
            checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(
            NotificationChannel(channelID, "Ongoing call", NotificationManager.IMPORTANCE_LOW)
        )
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val pending = launch?.let {
            PendingIntent.getActivity(
                this, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        val roomName = CallEngine.shared.room.value
        val notification = NotificationCompat.Builder(this, channelID)
            .setSmallIcon(R.drawable.ic_stat_lucid)
            .setContentTitle("In a call")
            .setContentText(roomName.ifEmpty { "Lucid Meet" })
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(pending)
            .build()
        // Only declare the microphone type when the permission is actually held.
        val micGranted = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        try {
            // Example: microphone granted and camera true give MICROPHONE or CAMERA; neither gives
            // 0, a start with no declared type.
            var fgsType = 0
            if (micGranted) fgsType = fgsType or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (camera) fgsType = fgsType or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            ServiceCompat.startForeground(this, notificationID, notification, fgsType)
        } catch (_: Exception) {
            // A refused foreground start stops the service, and onDestroy then resets running.
            stopSelf() // foreground start refused
        }
        // The system does not recreate the service after killing it; update must start it again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }
}
