package com.selbelor.meet.core

import android.content.Context
import android.os.Looper
import com.selbelor.meet.crypto.DeviceKey
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreProvider
import stubs.relay.StandInRelay

/** What the model tests share: a phone set up as LucidMeetApplication.onCreate sets it up, and
 *  a wait that runs the main looper, where the model's work runs. */
object StandInPhone {
    fun install(ctx: Context) {
        SecureStore.install(AndroidSecureStore(ctx))
        Defaults.install(SharedPreferencesDefaults(ctx))
        Store.setRoot(ctx.noBackupFilesDir)
        com.selbelor.meet.social.DeviceInviteFile.setRoot(ctx.filesDir)
        // No system calling: an earlier test's app (LucidMeetApplication) hands invites to it for the process.
        com.selbelor.meet.AppCore.shared.callKitService = null
    }

    /** Enrols [name] at [relay] and signs a phone of theirs in, online. The next person signs in on another phone:
     *  with [aside], this phone's device key goes aside under [label] with it. */
    fun signedIn(relay: StandInRelay, name: String, email: String, label: String = "$name's phone", aside: Boolean = true): MeetModel = runBlocking {
        val user = email.substringBefore("@")
        relay.user(user, "pw", name, email, approval = "auto")
        val model = MeetModel()
        model.signIn("localhost:${relay.webPort}", user, "pw", label)
        if (aside) AndroidKeyStoreProvider.entries.let { it[label] = it.remove(DeviceKey.deviceTag)!! }
        model.start()
        until { model.presenceState.value == "online" }
        model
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
