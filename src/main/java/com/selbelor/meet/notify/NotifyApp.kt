/*
 * NotifyApp wires notifications, push and calls in one pass. It first points the cache and replay
 * files into no-backup storage and installs the context-holding singletons. It then stores
 * concrete implementations in AppCore.shared and the call and chat hook slots, and finally starts
 * the call service and schedules the refresh.
 */
package com.selbelor.meet.notify

import android.app.Application
import com.selbelor.meet.AppCore
import com.selbelor.meet.call.CallSystemHooks
import com.selbelor.meet.call.CallTelecomAudio
import com.selbelor.meet.chat.ChatHooks
import com.selbelor.meet.chat.ChatNotifyHooks
import com.selbelor.meet.core.AppCallNotifications
import com.selbelor.meet.core.AppNotifyBackgroundTask
import com.selbelor.meet.core.AppPushService
import com.selbelor.meet.core.CallNotifications
import com.selbelor.meet.core.NotifyBackgroundTask
import com.selbelor.meet.core.NotifyPermission
import com.selbelor.meet.core.PushService
import java.io.File

/** The single wiring entry for notifications, push and calls, so every entry point runs one code path. Safe to call repeatedly; only the first call installs. */
object NotifyApp {
    @Volatile
    private var installed = false

    fun install(app: Application) {
        // The flag is set before any work, so a call that throws partway still makes later calls
        // return at once.
        if (installed) return
        installed = true

        // Debug means the FLAG_DEBUGGABLE bit is set in the application flags.
        NotifyPrefs.debugBuild = (app.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        NotifyCache.url = File(app.noBackupFilesDir, "notify.cache")
        PushReplay.defaultDir = File(app.noBackupFilesDir, "notify.seen")
        NotifyCenter.install(app)
        LucidSounds.install(app)
        NotifyPermission.install(app)

        val core = AppCore.shared
        core.callKitService = CallKitService.shared
        core.notifySettled = NotifySettled
        core.notifyCache = NotifyHooks.cache
        core.notifyWords = NotifyHooks.words
        core.notifyPreview = NotifyHooks.preview
        core.callNotifications = AppCallNotifications.shared
        core.pushService = AppPushService.shared
        // One task instance serves as both AppNotifyBackgroundTask.shared and
        // core.notifyBackgroundTask.
        val task = AppNotifyBackgroundTask(app)
        AppNotifyBackgroundTask.shared = task
        core.notifyBackgroundTask = task
        CallSystemHooks.telecom = CallKitService.shared
        ChatHooks.notify = NotifyChatHooks(app)
        CallKitService.shared.start(app)
        // The model is read from core only after the call service has been started.
        CallKitService.shared.model = core.model
        NotifyRefresh.schedule(app)
    }
}
