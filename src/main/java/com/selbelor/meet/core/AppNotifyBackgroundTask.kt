package com.selbelor.meet.core

import android.content.Context
import android.os.PowerManager

/** Android implementation of [NotifyBackgroundTask]: a partial wake lock held
 *  for at most 30 seconds, released by the returned function. */
class AppNotifyBackgroundTask(context: Context) : NotifyBackgroundTask {

    private val power = context.applicationContext.getSystemService(PowerManager::class.java)

    override fun begin(name: String): () -> Unit {
        val lock = power?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LucidMeet:$name")?.apply {
            // Without reference counting, one release frees the lock however often acquire ran.
            setReferenceCounted(false)
            // The timeout frees the lock even if the returned function is never called.
            acquire(30_000)
        }
        // Calling after the timeout or a second time does nothing.
        return { if (lock?.isHeld == true) lock.release() }
    }

    companion object {
        /** Shared instance, set by the app. */
        @Volatile var shared: AppNotifyBackgroundTask? = null
    }
}
