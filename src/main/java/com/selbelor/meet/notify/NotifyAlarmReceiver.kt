package com.selbelor.meet.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Shows a scheduled local notification whose id and JSON content are carried in the alarm intent. Nothing is shown when either is missing or the content cannot be parsed. */
class NotifyAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Installs first, since an alarm can start the process.
        NotifyCenter.install(context)
        // Each `?: return` leaves without showing anything.
        NotifyCenter.show(
            context,
            intent.getStringExtra("lucid.id") ?: return,
            NotifyContent.fromJSON(intent.getStringExtra("lucid.content") ?: return) ?: return,
        )
    }
}
