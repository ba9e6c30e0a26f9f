package com.selbelor.meet

import android.app.Application
import android.provider.Settings
import com.selbelor.meet.core.AndroidSecureStore
import com.selbelor.meet.core.Defaults
import com.selbelor.meet.core.SSOSignIn
import com.selbelor.meet.core.SecureStore
import com.selbelor.meet.core.SharedPreferencesDefaults
import com.selbelor.meet.core.Store

/** Process-wide one-time setup: installs the [SecureStore] and [Defaults],
 *  roots the private [Store], and wires the process-wide [AppCore]. */
class LucidMeetApplication : Application(), androidx.work.Configuration.Provider {
    /** WorkManager starts on demand with this configuration wherever androidx.startup has not started it. */
    override val workManagerConfiguration get() = androidx.work.Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // The secure store and defaults are installed before every later step in this method.
        SecureStore.install(AndroidSecureStore(this))
        Defaults.install(SharedPreferencesDefaults(this))
        // noBackupFilesDir is left out of Android Auto Backup, so the Store's files are never
        // restored onto another device.
        Store.setRoot(noBackupFilesDir)
        com.selbelor.meet.social.DeviceInviteFile.setRoot(filesDir)
        com.selbelor.meet.core.AppVersion.load(this)
        // Seed the system device name, when it is set and not blank.
        Settings.Global.getString(contentResolver, "device_name")
            ?.takeIf { it.isNotBlank() }?.let { com.selbelor.meet.core.ThisDevice.setSystemName(it) }

        // SSOTarget reads the managed restrictions on demand as a key -> value map;
        // null when no restrictions are available.
        val restrictions = getSystemService(android.content.RestrictionsManager::class.java)
        // The lambda reads the restrictions again on each call, so changes made by the device
        // manager are seen without a restart.
        com.selbelor.meet.core.SSOTarget.managedSource = {
            restrictions?.applicationRestrictions?.let { b ->
                b.keySet().associateWith { key -> b.get(key) }
            }
        }
        SSOSignIn.shared.loadPending()   // reload any pending SSO sign-in

        com.selbelor.meet.notify.NotifyApp.install(this)
        com.selbelor.meet.chat.DocsInit.install(this)
        com.selbelor.meet.notes.MeetingsSlice.install(this)

        com.selbelor.meet.chat.ChatDataInit.install(this)

        // The model is wired after the slices above are installed. It is then read below to decide
        // whether to attach the chat store.
        AppCore.shared.wire(this)
        com.selbelor.meet.call.registerCallSlice(this)
        // Attach the chat store when the model is already ready, or in demo mode.
        val model = AppCore.shared.model
        if (model.phase.value == com.selbelor.meet.core.MeetModel.Phase.ready ||
            com.selbelor.meet.chat.ChatDemo.active) {
            com.selbelor.meet.chat.ChatDataInit.store.attach(model)
        }
        com.selbelor.meet.watch.WatchLink.install(this)
        AppTabs.register()
    }
}
