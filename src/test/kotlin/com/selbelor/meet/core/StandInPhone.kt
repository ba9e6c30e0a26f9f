package com.selbelor.meet.core

import android.content.Context
import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** What the model tests share: a phone set up as LucidMeetApplication.onCreate sets it up, and
 *  a wait that runs the main looper, where the model's work runs. */
object StandInPhone {
    fun install(ctx: Context) {
        SecureStore.install(AndroidSecureStore(ctx))
        Defaults.install(SharedPreferencesDefaults(ctx))
        Store.setRoot(ctx.noBackupFilesDir)
        com.selbelor.meet.social.DeviceInviteFile.setRoot(ctx.filesDir)
    }

    /** Runs the main looper until [done], for at most 20 s. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
