package com.selbelor.meet.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/**
 * The exact alarm [ChatLaterSchedule] sets: when it fires, the scheduled-message catch-up
 * ([ChatLaterWorker]) is run now instead of waiting for WorkManager's own delay.
 */
class ChatLaterAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The same unique work name as ChatLaterSchedule.submit, so the delayed run is replaced.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "com.selbelor.LucidMeet.scheduled", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(ChatLaterWorker::class.java).build(),
        )
    }
}
