package com.selbelor.meet.core

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.selbelor.meet.call.E2EECRLStore
import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.ChatE2EEService
import com.selbelor.meet.crypto.DeviceKey
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreProvider
import stubs.relay.StandInRelay

/** What the model tests share: a phone set up as LucidMeetApplication.onCreate sets it up, people's phones signed in,
 *  each with a chat store and e2ee service of its own, and a wait that runs the main looper, where the model's work runs. */
object StandInPhone {
    fun install(ctx: Context) {
        SecureStore.install(AndroidSecureStore(ctx))
        Defaults.install(SharedPreferencesDefaults(ctx))
        Store.setRoot(ctx.noBackupFilesDir)
        com.selbelor.meet.social.DeviceInviteFile.setRoot(ctx.filesDir)
        // No system calling: an earlier test's app (LucidMeetApplication) hands invites to it for the process.
        com.selbelor.meet.AppCore.shared.callKitService = null
        // Each test's relay has a CA of its own, so its revocation list is fetched afresh.
        E2EECRLStore.shared = E2EECRLStore()
        startProviders(ctx)
    }

    private var providersStarted = false

    /** Starts the content providers the manifest declares (ML Kit's start-up provider among them), as Android starts
     *  them with the app's process; Robolectric makes one only when something asks for its authority. Once a process,
     *  which the tests share: what they set up (ML Kit's context) lives as long. */
    fun startProviders(ctx: Context) {
        if (!providersStarted) {
            providersStarted = true
            ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
                .forEach { ctx.contentResolver.acquireContentProviderClient(it.authority.substringBefore(';'))?.close() }
            return
        }
        // The process lifecycle that androidx.startup's provider started (if it did) follows the first test's
        // application: it goes back to the background with no activity started, and follows this test's instead.
        val owner = ProcessLifecycleOwner.get()
        val registry = owner.lifecycle as LifecycleRegistry
        if (registry.currentState == Lifecycle.State.INITIALIZED) return
        fun set(field: String, value: Any) = ProcessLifecycleOwner::class.java.getDeclaredField(field).also { it.isAccessible = true }.set(owner, value)
        set("startedCounter", 0); set("resumedCounter", 0); set("pauseSent", true); set("stopSent", true)
        if (registry.currentState > Lifecycle.State.CREATED) registry.currentState = Lifecycle.State.CREATED
        ProcessLifecycleOwner::class.java.getMethod("attach\$lifecycle_process_release", Context::class.java).invoke(owner, ctx)
    }

    /** Enrols [name] at [relay] and signs a phone of theirs in, online. The next person signs in on another phone:
     *  with [aside], this phone's device key goes aside under [label] with it. */
    fun signedIn(relay: StandInRelay, name: String, email: String, label: String = "$name's phone", aside: Boolean = true): MeetModel = runBlocking {
        val user = email.substringBefore("@")
        relay.user(user, "pw", name, email, approval = "auto")
        // Each phone has a device id of its own (ThisDevice keeps it in the defaults the phones share here); the
        // phone the app signs in keeps its own.
        val own = Defaults.standard.string("this_device_id")
        Defaults.standard.set("this_device_id", ChatE2EE.hex(ChatE2EE.randomBytes(8)))
        val model = MeetModel()
        model.signIn("localhost:${relay.webPort}", user, "pw", label)
        Defaults.standard.set("this_device_id", own ?: ChatE2EE.hex(ChatE2EE.randomBytes(8)))
        if (aside) AndroidKeyStoreProvider.entries.let { it[label] = it.remove(DeviceKey.deviceTag)!! }
        model.start()
        until { model.presenceState.value == "online" }
        model
    }

    /** An e2ee service of a phone's own: its chat keys and sealed state in a folder of that phone's, as on a phone of
     *  its own (the phones here share one process, its keystore and its ChatE2EEService.shared). */
    fun e2ee(): ChatE2EEService {
        val ctx = RuntimeEnvironment.getApplication()
        val dir = File(ctx.noBackupFilesDir, "phone-" + ChatE2EE.hex(ChatE2EE.randomBytes(4))).apply { mkdirs() }
        val keys = AndroidSecureStore(object : ContextWrapper(ctx) { override fun getNoBackupFilesDir() = dir })
        return ChatE2EEService(keys, File(dir, "chat-e2ee.sealed"))
    }

    /** [model]'s chat store, with an e2ee service of the phone's own ([e2ee]), attached as at sign-in and synced. */
    fun chat(model: MeetModel): ChatStore = runBlocking {
        ChatStore().also { it.e2ee = e2ee(); it.e2ee.attach(model); it.attach(model); until { !it.loading } }
    }

    /** Runs the main looper until [done], for at most 20 s. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(20)
        }
    }

    private var idled = 0L

    /** Runs the main looper's due work, Robolectric's clock first moved on by the real time since the last run (a
     *  second at most, so that a test's first run does not leap ahead): the app's delayed work comes due. */
    fun idle() {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - idled).coerceIn(0, 1000)))
        idled = now
    }
}
