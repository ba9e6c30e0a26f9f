package com.selbelor.meet.notes

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.selbelor.meet.R

/**
 * Keeps an in-room recording and its on-device transcription alive in the background.
 * It carries no audio itself; its whole purpose is the foreground notification.
 */
class InRoomRecordingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs on every update() while recording, so each call re-posts the same notification ID with
     * the current title and paused state.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        val title = intent?.getStringExtra(extraTitle) ?: "Meeting in this room"
        val paused = intent?.getBooleanExtra(extraPaused, false) ?: false

        val nm = getSystemService(NotificationManager::class.java)!!
        // Creating a channel that already exists does not duplicate it, so repeating this on every
        // start is harmless.
        nm.createNotificationChannel(
            NotificationChannel(channel, "Meeting in this room", NotificationManager.IMPORTANCE_LOW),
        )
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val tap =
            launch?.let {
                PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
        val notification =
            Notification.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_stat_lucid)
                .setContentTitle(if (paused) "Paused: $title" else "Recording: $title")
                .setContentText("Recording and transcribing on this phone")
                .setOngoing(true)
                .setContentIntent(tap)
                .build()
        // A live microphone capture needs the microphone foreground service type.
        startForeground(notificationID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        // Not recreated by the system after the process is killed. Only update() starts it again,
        // from the recorder's state.
        return START_NOT_STICKY
    }

    companion object {
        private const val channel = "inroom"
        private const val notificationID = 4100
        private const val extraTitle = "title"
        private const val extraPaused = "paused"

        /**
         * Bring the service in line with the recorder: start it (or refresh the notification)
         * while a recording is active, stop it otherwise.
         */
        fun update(
            context: Context,
            recorder: InRoomRecorder,
        ) {
            val intent = Intent(context, InRoomRecordingService::class.java)
            // An inactive recorder stops the service whether or not it is running.
            if (!recorder.active) {
                context.stopService(intent)
                return
            }
            intent.putExtra(extraTitle, recorder.title.value)
            intent.putExtra(extraPaused, recorder.state.value is InRoomRecorder.State.Paused)
            // Starting a foreground service can throw, for example when the app is not allowed to
            // start one at that moment.
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                // A failed start is ignored.
            }
        }
    }
}
