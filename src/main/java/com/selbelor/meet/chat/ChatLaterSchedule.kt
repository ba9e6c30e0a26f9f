package com.selbelor.meet.chat

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Schedules a background chat refresh at a due time given in epoch seconds: a unique WorkManager job
 * with an initial delay, plus an exact alarm when exact alarms are allowed. Each submit replaces the
 * previous schedule (REPLACE).
 */
object ChatLaterSchedule {

    /**
     * Same request code and intent every time, so cancel matches the alarm set by submit.
     */
    private fun alarmIntent(context: Context): PendingIntent {
        val intent = Intent(context, ChatLaterAlarmReceiver::class.java)
        return PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun cancel(context: Context) {
        // This name must match the unique work name enqueued in submit.
        WorkManager.getInstance(context).cancelUniqueWork("com.selbelor.LucidMeet.scheduled")
        (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(alarmIntent(context))
    }

    fun submit(context: Context, due: Double) {
        // due is in epoch seconds, so 12.5 becomes 12500 ms.
        val dueMs = (due * 1000).toLong()
        // A due time already in the past clamps to zero, so the work runs at once.
        val delay = max(0L, dueMs - System.currentTimeMillis())
        val request = OneTimeWorkRequest.Builder(ChatLaterWorker::class.java)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork("com.selbelor.LucidMeet.scheduled", ExistingWorkPolicy.REPLACE, request)

        // Exact alarm only when the app may schedule exact alarms.
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        if (alarm.canScheduleExactAlarms()) {
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dueMs, alarmIntent(context))
        }
    }
}
