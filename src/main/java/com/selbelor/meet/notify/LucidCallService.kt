package com.selbelor.meet.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.selbelor.meet.R
import com.selbelor.meet.core.PhoneNumber
import java.util.UUID

/**
 * The incoming-call notification host for [TelecomCallProvider]. It renders the
 * ring and answered/ongoing UI from the provider's current call snapshot: a
 * CallStyle notification (Decline/Answer), a full-screen intent on the lock
 * screen where the OS permits, and a foreground service while a call is alive.
 * Answer and decline are forwarded as user actions; no ring or routing policy
 * lives here.
 */
class LucidCallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * After startForegroundService the OS expects startForeground within a short deadline.
     * START_NOT_STICKY keeps a killed service down; update() starts it again while calls remain.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = notification(this)
        if (n == null) {
            // Calls ended between the startForegroundService and here — stop
            // instead of leaving the service running without a notification.
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
            )
        } catch (e: Exception) {
            // The OS refused the foreground service. Degrade to an ordinary
            // heads-up call notification — never crash.
            postPlain(this, n)
            // The plain notification does not need the service, and a non-foreground service here
            // would only linger.
            stopSelf()
        }
        return START_NOT_STICKY
    }

    companion object {
        /**
         * The foreground and plain paths share this id, so each replaces the other's notification
         * instead of stacking.
         */
        const val NOTIFICATION_ID = 4201

        /** Decline or end the call — a forward into the provider. */
        const val ACTION_DECLINE = "com.selbelor.meet.notify.CALL_DECLINE"

        /** Open the incoming-call activity to answer. */
        const val ACTION_ANSWER = "com.selbelor.meet.notify.CALL_ANSWER"

        const val EXTRA_UUID = "lucid.call"

        /** Reconcile the service with the provider's current state. With no
         *  provider or no calls there is nothing to show → stop. */
        fun update(context: Context) {
            // Both a missing provider and an empty snapshot count as no calls.
            val snapshot = TelecomCallProvider.current?.snapshot().orEmpty()
            if (snapshot.isEmpty()) {
                context.stopService(Intent(context, LucidCallService::class.java))
                // stopService does not remove a notification posted through postPlain; this cancel
                // clears it as well.
                NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
                return
            }
            try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, LucidCallService::class.java),
                )
            } catch (e: Exception) {
                // The service refused to start from this caller — degrade to a
                // plain heads-up call notification rather than crash or go dark.
                notification(context)?.let { postPlain(context, it) }
            }
        }

        private fun postPlain(context: Context, n: Notification) {
            // If POST_NOTIFICATIONS is not granted, nothing is posted and the call has no visible
            // notification.
            if (ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, n)
            }
        }

        /** Ring on the chosen ringtone. A notification channel's sound is fixed
         *  at creation, so the channel id is derived from the chosen ringtone
         *  and re-created on change. */
        private fun ringChannel(context: Context): String {
            val ringtone = NotifyPrefs.ringtone
            // A ringtone with no file gives "callring.system" and the system default ringtone. A
            // ringtone with a file gives "callring." plus its raw resource name.
            val id = "callring.${ringtone.file?.let { NotifySoundFiles.rawName(it) } ?: "system"}"
            val nm = context.getSystemService(NotificationManager::class.java) ?: return id
            // An existing channel keeps its sound and any user edits. Pruning runs only when a new
            // channel is created.
            if (nm.getNotificationChannel(id) == null) {
                val ch = NotificationChannel(id, "Incoming calls (${ringtone.rawValue})",
                    NotificationManager.IMPORTANCE_HIGH)
                val audio = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                val snd: Uri = ringtone.file?.let { NotifyCenter.rawUri(context, it) }
                    ?: Settings.System.DEFAULT_RINGTONE_URI
                ch.setSound(snd, audio)
                ch.enableVibration(true)
                // The incoming call is deliberately shown over the lock screen
                // so it can be answered there.
                ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                nm.createNotificationChannel(ch)
                // Prune superseded ringtone channels — call rings own this prefix.
                nm.notificationChannels.forEach { old ->
                    if (old.id != id && old.id.startsWith("callring.")) {
                        nm.deleteNotificationChannel(old.id)
                    }
                }
            }
            return id
        }

        /** Ongoing-call (answered) channel — low importance, no sound. */
        private fun ongoingChannel(context: Context): String {
            val id = "callongoing"
            val nm = context.getSystemService(NotificationManager::class.java) ?: return id
            if (nm.getNotificationChannel(id) == null) {
                val ch = NotificationChannel(id, "Calls in progress",
                    NotificationManager.IMPORTANCE_LOW)
                // The sound is cleared explicitly, otherwise the channel would play the default
                // notification sound.
                ch.setSound(null, null)
                nm.createNotificationChannel(ch)
            }
            return id
        }

        /** A call-intent PendingIntent that resolves to one session: the
         *  action/uuid pair forms the request code, and the uuid rides as an
         *  intent extra, so actions stay bound to the exact call even if two
         *  request codes collide. */
        private fun pending(context: Context, action: String, uuid: UUID, activity: Boolean): PendingIntent {
            // The code is a plain String hash of action plus uuid, so Decline and Answer for one
            // call get different codes.
            val rc = "$action$uuid".hashCode()
            return if (activity) {
                val intent = Intent(context, IncomingCallActivity::class.java)
                    .setAction(action)
                    .putExtra(EXTRA_UUID, uuid.toString())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                PendingIntent.getActivity(
                    context, rc, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            } else {
                val intent = Intent(context, CallActionReceiver::class.java)
                    .setAction(action)
                    .putExtra(EXTRA_UUID, uuid.toString())
                PendingIntent.getBroadcast(
                    context, rc, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
        }

        /** Whether the ring may take over the lock screen with a full-screen
         *  intent. Below API 34 this is always permitted. */
        fun canUseFullScreenIntent(context: Context): Boolean {
            // UPSIDE_DOWN_CAKE is API 34, where the full-screen intent became a revocable
            // permission.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
            return context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true
        }

        /**
         * Build the call notification for the provider's current state, or
         * null when there is no call.
         */
        fun notification(context: Context): Notification? {
            val provider = TelecomCallProvider.current ?: return null
            val snapshot = provider.snapshot()
            // A provider that returns a null snapshot is handled the same as one with no calls.
            if (snapshot.isNullOrEmpty()) return null
            // The ring takes the lead; otherwise the first session.
            val (uuid, update, ringing) = snapshot.firstOrNull { it.third }
                ?: snapshot.first()
            // When no caller name is known, the app name stands in as the label.
            val caller = Person.Builder()
                .setName(update.localizedCallerName ?: "Lucid Meet")
                .setImportant(true)
                .build()

            val builder = if (ringing) {
                // One PendingIntent serves both the tap and the full-screen launch, so both open
                // the same session.
                val fullscreen = pending(context, Intent.ACTION_VIEW, uuid, activity = true)
                val b = NotificationCompat.Builder(context, ringChannel(context))
                    .setStyle(
                        NotificationCompat.CallStyle.forIncomingCall(
                            caller,
                            pending(context, ACTION_DECLINE, uuid, activity = false),
                            pending(context, ACTION_ANSWER, uuid, activity = true),
                        ),
                    )
                    .setContentIntent(fullscreen)
                // Without the permission the call still rings as a heads-up with Decline and
                // Answer, just without taking over the lock screen.
                if (canUseFullScreenIntent(context)) {
                    b.setFullScreenIntent(fullscreen, true)
                }
                // Priority only matters before Android O; on newer versions the channel's
                // IMPORTANCE_HIGH governs.
                b.setPriority(NotificationCompat.PRIORITY_MAX)
            } else {
                // Answered / ongoing: tapping the notification returns to the app.
                val openApp = context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?.let { PendingIntent.getActivity(context, 4202, it,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) }
                // Request code 4202 is fixed, so every ongoing call reuses one open-app
                // PendingIntent.
                val b = NotificationCompat.Builder(context, ongoingChannel(context))
                    .setStyle(
                        NotificationCompat.CallStyle.forOngoingCall(
                            caller,
                            pending(context, ACTION_DECLINE, uuid, activity = false),
                        ),
                    )
                if (openApp != null) b.setContentIntent(openApp)
                b.setUsesChronometer(true)
            }
            // For phone calls, show the formatted number as a secondary line
            // when it differs from the caller name.
            if (update.tel) {
                val number = PhoneNumber.format(update.remoteHandle)
                // A caller whose name already equals the formatted number gets no duplicate second
                // line.
                if (number != update.localizedCallerName) builder.setContentText(number)
            }
            builder
                .setSmallIcon(R.drawable.ic_stat_lucid)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)               // a live call is not swipe-dismissable
                .setVisibility(Notification.VISIBILITY_PUBLIC)
            val n = builder.build()
            // This flag is set after build, so it applies only to this ringing notification. It
            // repeats the sound until the notification is cancelled or replaced.
            if (ringing) n.flags = n.flags or Notification.FLAG_INSISTENT // ring on repeat
            return n
        }
    }
}
