/*
 * Exercises pushes and local notifications end to end under Robolectric. A StandInRelay supplies
 * the PushRelay that seals pushes for Ann's registered device. The tests hand its data maps to
 * LucidMessagingService.onMessageReceived as FCM would, then read what the shadow
 * NotificationManager posted. setUp installs the phone, chat data, WorkManager and notification
 * state. tearDown undoes the process-wide singletons (AppCore's model, CallKitService,
 * AppPushService, the Telecom bound, NotifyTap.pending), because they outlive each test. Tests run
 * under LucidMeetApplication sign in through the real MainActivity, while the others build phones
 * directly through StandInPhone.
 */
package com.selbelor.meet.notify

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.telecom.TelecomManager
import androidx.core.telecom.CallsManager
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.firebase.messaging.RemoteMessage
import com.selbelor.meet.AppCore
import com.selbelor.meet.LucidMeetApplication
import com.selbelor.meet.MainActivity
import com.selbelor.meet.Screen
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.Peers
import com.selbelor.meet.chat.ChatDataInit
import com.selbelor.meet.chat.ChatRoute
import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.send
import com.selbelor.meet.core.AppPushService
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.NotifyTap
import com.selbelor.meet.core.ScenePhase
import com.selbelor.meet.core.StandInPhone
import com.selbelor.meet.core.StandInPhone.until
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowTelecomManager
import stubs.relay.PushRelay
import stubs.relay.StandInRelay

/** Pushes as FCM delivers them (sealed by the relay stand-in's push sender) and local notifications. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [NotifyTest.FullScreenAllowed::class])
class NotifyTest {
    /** The OS lets the ring take over the lock screen (USE_FULL_SCREEN_INTENT granted). */
    @Implements(NotificationManager::class)
    class FullScreenAllowed : ShadowNotificationManager() {
        /**
         * Robolectric applies this override only when the test runs at SDK 34 or above.
         */
        @Implementation(minSdk = 34)
        protected fun canUseFullScreenIntent() = true
    }

    private val relay = StandInRelay()
    /**
     * single() requires the relay to hold exactly one PushRelay part.
     */
    private val push = relay.parts.filterIsInstance<PushRelay>().single()
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each read returns what is posted at that moment instead of a list
     * captured once.
     */
    private val posted get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Every phone built by phone() is kept here so that tearDown can stop its retries.
     */
    private val models = ArrayList<MeetModel>()
    private val ann = "ann@example.org"
    private val ben = "ben@example.org"
    /**
     * Core-Telecom's backwards-compat upper bound has no public setter, so it is reached by
     * reflection. Its default is read when the test instance is made, and tearDown puts it back so
     * a raised bound does not carry into the next test.
     */
    private val telecomBound = CallsManager.Companion::class.java.getMethod("setMBackwardsCompatUpperBound\$core_telecom", Int::class.java)
    private val telecomDefault = CallsManager.Companion::class.java.getMethod("getMBackwardsCompatUpperBound\$core_telecom").invoke(CallsManager.Companion)

    @Before
    fun setUp() {
        StandInPhone.install(ctx); ChatDataInit.install(ctx)
        // WorkManager can be initialised only once per process, hence the check.
        if (!WorkManager.isInitialized()) WorkManager.initialize(ctx, Configuration.Builder().build())
        // Posting notifications needs this permission; without it nothing would reach the shadow
        // list that posted reads.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotifyCenter.install(ctx)
        // The cache and the replay directory are pointed at files in the app's no-backup directory
        // before any test pushes.
        NotifyCache.url = File(ctx.noBackupFilesDir, "notify.cache")
        PushReplay.defaultDir = File(ctx.noBackupFilesDir, "notify.seen")
        CallKitService.shared.resetForTests()
    }

    @After
    fun tearDown() {
        // The app's model lives as long as the process: a test that signed it in leaves it signed out, its screen gone.
        app?.let { c -> AppCore.shared.model.removeThisPhone(); runCatching { c.get().windowManager.removeViewImmediate(c.get().window.decorView); c.pause().stop().destroy() } }
        models.forEach { it.stopTrying() }; relay.close()
        AppPushService.shared.signOut(null, "")
        CallKitService.shared.resetForTests()
        // Puts back the bound read into telecomDefault, undoing the tests that set it to 35.
        telecomBound.invoke(CallsManager.Companion, telecomDefault)
        NotifyTap.pending.clear()
    }

    /** [name] signed in on a phone of their own; [aside] puts its device key aside for the next phone. */
    private fun phone(name: String, email: String, aside: Boolean = false) =
        StandInPhone.signedIn(relay, name, email, aside = aside).also { models += it }

    private fun chat(m: MeetModel) = StandInPhone.chat(m)

    /** Ann's phone, registered for pushes as FCM hands it a token, with the cache naming Ben. */
    private fun registered(): MeetModel {
        relay.person("Ben Best", ben)
        val m = phone("Ann Able", ann)
        AppPushService.shared.attach(m)
        fcm.onNewToken("fcm-token-1")
        // Token upload and key set-up finish asynchronously, so until polls until the relay knows
        // Ann's device and PushSeal holds a person key.
        until { push.devicesOf(ann).isNotEmpty() && PushSeal.personKey() != null }
        val me = m.identity.value!!
        val now = Instant.now()
        // This cached dm conversation, together with the names map below, is what lets a push from
        // Ben be shown under his name.
        val dm = NotifyCache.Conv("Ben Best", "dm", "dm:ann@example.org|ben@example.org", true, 0, "all", 0, false)
        // store's result is asserted, so a failed cache write stops the test here rather than
        // showing up later as missing names.
        assertTrue(NotifyCacheWriter.store(NotifyCacheWriter.make(NotifyCacheInput(me.email, me.deviceID,
            convs = mutableListOf(NotifyCacheInput.Conv("dm:$ben", dm, listOf(ben), now.epochSecond.toDouble())),
            names = mutableMapOf(ben to "Ben Best")), now)))
        return m
    }

    private var app: ActivityController<MainActivity>? = null

    /** Ann signed in on MainActivity's screen, the app set up by LucidMeetApplication, her phone registered for pushes
     *  with the token FCM handed the app at its start. */
    private fun annOnTheApp(): MeetModel {
        val m = AppCore.shared.model
        // The model is process-wide, so a phone left signed in by an earlier test is removed
        // first.
        if (m.phase.value != MeetModel.Phase.signedOut) m.removeThisPhone()
        // The app's own call service, which StandInPhone.install takes off for the tests of phones of their own.
        AppCore.shared.callKitService = CallKitService.shared
        CallKitService.shared.model = m
        // An animator duration scale of zero lets screen transitions finish without waiting on
        // animations.
        Settings.Global.putFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        relay.person("Ben Best", ben)
        relay.user("ann", "pw", "Ann Able", ann, approval = "auto")
        // Attached as AppCore.wire attaches it.
        AppPushService.shared.attach(m)
        fcm.onNewToken("fcm-token-1")
        // setup() takes the activity through create, start and resume; the controller is kept in
        // app so that tearDown can take it down.
        val s = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().also { app = it }.get())
        s.type("Organization", "localhost:${relay.webPort}"); s.type("Username", "ann"); s.type("Password", "pw"); s.click("Sign in")
        // Sign-in counts as done once presence reads online and NotifyCache has been written.
        until { m.presenceState.value == "online" && NotifyCache.load() != null }
        until { push.devicesOf(ann).isNotEmpty() && PushSeal.personKey() != null }
        return m
    }

    /**
     * Built lazily and once per test instance, so every delivery in a test goes through the same
     * service object.
     */
    private val fcm by lazy { Robolectric.buildService(LucidMessagingService::class.java).get() }

    private fun deliver(data: Map<String, String>) =
        fcm.onMessageReceived(RemoteMessage.Builder("relay@fcm").setData(data).build())

    /**
     * push returns a list of data maps, and single() requires exactly one of them.
     */
    private fun msg(id: String) = push.push(ann, "alert", "msg",
        mapOf("k" to "msg", "from" to ben, "conv" to "dm:$ben", "id" to id)).single()

    /**
     * Each notification is rendered as "title: text" from its extras, the form the assertions
     * match.
     */
    private fun shown() = posted.map { "${it.extras.getString("android.title")}: ${it.extras.getString("android.text")}" }

    @Test
    fun aSealedChatPushIsOpenedAndPostedWithTheSenderAndText() {
        registered()
        deliver(msg("m1"))
        // This push carries its own text, and the assertion checks only the end of the line, 0123,
        // so how the number is formatted in the title is left open.
        deliver(push.push(ann, "alert", "msg", mapOf("k" to "msg", "from" to "+19415550123",
            "conv" to "sms:+19415550123", "id" to "t1", "text" to "Running late")).single())
        assertTrue(shown().toString(), "Ben Best: Sent you a message" in shown() && shown().any { it.endsWith("0123: Running late") })
    }

    @Test
    fun aBadSealShowsNoWordsAndAReplayNoSound() {
        registered()
        val good = msg("m2")
        // The same sealed push is delivered twice so the second delivery arrives as a replay.
        deliver(good)
        deliver(good)
        // A copy with characters 100 to 103 of its s value overwritten by replaceRange(100, 104,
        // "AAAA").
        deliver(good + ("s" to good["s"]!!.replaceRange(100, 104, "AAAA")))
        // The replay keeps its words but no sound; the bad seal shows only the generic words.
        assertEquals(listOf("Ben Best msg.msg_lucid", "Ben Best msg.silent", "Lucid Meet msg.msg_lucid"),
            posted.map { "${it.extras.getString("android.title")} ${it.channelId}" }.sorted())
    }

    @Test
    fun aReplyFromAChatNotificationReachesBenAndATapOpensTheChat() = runBlocking {
        // Ben's phone is made first with aside = true, so his device key is set aside before Ann's
        // phone registers.
        val b = chat(phone("Ben Best", ben, aside = true))
        val a = chat(registered())
        assertTrue(b.send("Lunch at noon?", ChatConvKey.dm(ann)))
        until { a.messages(ChatConvKey.dm(ben)).isNotEmpty() }
        // The push names the id of the message Ann's chat already holds, so the notification
        // refers to a real message.
        deliver(msg(a.messages(ChatConvKey.dm(ben)).single().id))
        val n = posted.single()
        // The system sends the Reply action's intent filled in with what was typed.
        val reply = n.actions.single()
        val typed = Intent().also {
            android.app.RemoteInput.addResultsToIntent(reply.remoteInputs, it, Bundle().apply { putCharSequence(NotifyCenter.REPLY_KEY, "Yes, see you") })
        }
        // Sending with typed makes the system-side intent carry the remote input results under
        // NotifyCenter.REPLY_KEY.
        reply.actionIntent.send(ctx, 0, typed)
        // The reply runs on the main thread, where its waits (delay) need the looper's clock to run.
        until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); b.messages(ChatConvKey.dm(ann)).any { it.text == "Yes, see you" } }
        // The tap is replayed by creating NotifyTapActivity with the content intent's saved
        // intent.
        Robolectric.buildActivity(NotifyTapActivity::class.java, shadowOf(n.contentIntent).savedIntent).create()
        until { a.path == listOf(ChatRoute.Conversation(ChatConvKey.dm(ben))) }
    }

    @Test
    fun anIncomingCallPushRingsFullScreenAndIsAnswered() {
        val m = registered()
        var joined = ""
        // onJoinRequest is replaced, so answering shows up as the room name in joined instead of a
        // real join.
        m.onJoinRequest = { room, _ -> joined = room }
        CallKitService.shared.model = m
        CallKitService.shared.start(ctx)
        // Robolectric hosts Telecom's ConnectionService calls (not the platform's transactional
        // ones): Core-Telecom takes its ConnectionService path, and the host lets every call in.
        telecomBound.invoke(CallsManager.Companion, 35)
        shadowOf(ctx.getSystemService(TelecomManager::class.java)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL)
        // ring_ms_left gives the ring 30,000 ms, that is 30 seconds.
        val data = push.push(ann, "voip", "call", mapOf("k" to "call", "from" to ben, "conv" to "dm:$ben",
            "id" to "inv-1", "room" to "standup", "ring_ms_left" to 30_000L)).single()
        // FCM delivers on a worker thread of its own.
        val service = fcm
        val delivery = thread { service.onMessageReceived(RemoteMessage.Builder("relay@fcm").setData(data).build()) }
        // The delivery thread has to end before the started services are read.
        until { !delivery.isAlive }
        // Robolectric only records the service start, so the test checks its component and then
        // creates and starts LucidCallService by hand.
        val started = shadowOf(ctx).nextStartedService
        assertEquals(LucidCallService::class.java.name, started.component?.className)
        Robolectric.buildService(LucidCallService::class.java, started).create().startCommand(0, 1)
        // The ring notification must carry a full screen intent, which the FullScreenAllowed
        // shadow permits.
        val ring = posted.single().fullScreenIntent
        assertNotNull(ring)
        val screen = Screen(Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(ring).savedIntent).setup().get())
        assertTrue(screen.texts().toString(), screen.shows("Ben Best"))
        screen.click("Answer")
        until { joined == "standup" }
    }

    @Test
    fun aScheduledReminderFiresFromItsAlarm() {
        // at is in seconds since the epoch, 600 ahead. The alarm holds milliseconds, so for
        // example at = 1,000,600.5 has to schedule 1,000,600,500 ms.
        val at = System.currentTimeMillis() / 1000.0 + 600
        NotifyCenter.add("remind-standup", NotifyContent(title = "Standup", body = "Starts in 10 minutes", category = "remind"), at)
        // Nothing is posted until the alarm fires.
        assertTrue(posted.isEmpty())
        val alarm = shadowOf(ctx.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals((at * 1000).toLong(), alarm.triggerAtTime)
        // Firing is replayed by handing the alarm's saved intent straight to the receiver.
        shadowOf(alarm.operation).savedIntent.let { NotifyAlarmReceiver().onReceive(ctx, it) }
        assertEquals("Standup", posted.single().extras.getString("android.title"))
    }

    @Test
    fun theRefreshWorkerCatchesUpTheCRLAndClearsWhatWasReadElsewhere() = runBlocking {
        chat(registered())
        deliver(msg("m3"))
        // The read mark lies an hour ahead, so the message just delivered counts as read on
        // another device.
        push.markRead(ann, "dm:$ben", Instant.now().epochSecond + 3600.0)
        // A direct executor runs each task on the calling thread, so the worker's work finishes
        // inside doWork.
        val direct = Executor { it.run() }
        // WorkerParameters is built by hand. Its factory creates no worker, and its progress and
        // foreground updaters throw, so a worker that touched either would fail the test.
        val worker = NotifyRefreshWorker(ctx, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(),
            WorkerParameters.RuntimeExtras(), 1, 0, direct, Dispatchers.Default, WorkManagerTaskExecutor(direct),
            object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null }, { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") }))
        // Success, an empty shade and a current CRL together show that the worker caught up the
        // CRL and cleared the read message.
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertTrue(posted.isEmpty())
        assertTrue(NotifyCache.load()!!.crlCurrent(Instant.now()))
    }

    /** Calls ring through Telecom, which refuses them. */
    private fun telecomRefuses() {
        CallKitService.shared.start(ctx)
        telecomBound.invoke(CallsManager.Companion, 35)
        // DENY_ALL makes the shadow TelecomManager refuse every call request, while the bound of
        // 35 keeps Core-Telecom on the same path as in the incoming call test.
        shadowOf(ctx.getSystemService(TelecomManager::class.java)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.DENY_ALL)
    }

    /** Ben's live invite [id], as the relay hands it to Ann's session. */
    private fun liveInvite(id: String, room: String = "standup") = relay.sendTo(ann, mapOf("type" to "invite", "id" to id, "from" to ben, "from_name" to "Ben Best",
        "room" to room, "ts" to System.currentTimeMillis() / 1000.0, "kind" to "call", "others" to emptyList<String>()))

    @Test
    @Config(application = LucidMeetApplication::class)
    fun aLiveCallThatTelecomRefusesRingsOnTheOpenAppsScreen() {
        annOnTheApp()
        telecomRefuses()
        liveInvite("i1")
        val s = Screen(app!!.get())
        // With Telecom refusing, the ring has to appear on the app's own open screen with the
        // caller's name.
        until { s.shows("Lucid Meet call") && s.shows("Ben Best") }
    }

    @Test
    @Config(application = LucidMeetApplication::class)
    fun anInviteAnsweredIntoALobbyAndLeftEndsItsCall() {
        val b = Peers.FarPhone(phone("Ben Best", ben, aside = true))
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        annOnTheApp()
        telecomRefuses()
        // Ben is already in the clinic room and sets the lobby option there before Ann is invited,
        // so her answer lands in the lobby.
        b.join("clinic"); b.post("/v1/stage", mapOf("action" to "lobby_option", "mode" to "all"))
        liveInvite("i1", "clinic")
        val s = Screen(app!!.get())
        until { s.shows("Lucid Meet call") }
        s.click("Answer")
        until { s.shows("Waiting for the host to let you in") }
        s.click("Leave")
        // Leaving from the lobby must leave CallKitService with no calls.
        until { !CallKitService.shared.hasCalls }
    }

    @Test
    @Config(application = LucidMeetApplication::class)
    fun aPushedRingThatTelecomRefusedRingsOnTheOpenAppsScreenWhenItsInviteComes() {
        annOnTheApp()
        telecomRefuses()
        val data = push.push(ann, "voip", "call", mapOf("k" to "call", "from" to ben, "conv" to "dm:$ben", "id" to "i1", "room" to "standup", "ring_ms_left" to 30_000L)).single()
        // This delivery runs on a thread of its own, as FCM delivers; the live invite that follows
        // carries the same id, i1, as the pushed ring.
        val delivery = thread { fcm.onMessageReceived(RemoteMessage.Builder("relay@fcm").setData(data).build()) }
        until { !delivery.isAlive }
        liveInvite("i1")
        val s = Screen(app!!.get())
        until { s.shows("Lucid Meet call") && s.shows("Ben Best") }
    }

    @Test
    @Config(application = LucidMeetApplication::class)
    fun aPushedRingThatTelecomRefusesEndsAsMissedOrIsJoinedFromItsNotification() {
        annOnTheApp()
        // Pausing and stopping the activity sends the app to the background, and a second of
        // main-looper time lets that lifecycle work run.
        app!!.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        telecomRefuses()
        fun ring(id: String) {
            val data = push.push(ann, "voip", "call", mapOf("k" to "call", "from" to ben, "conv" to "dm:$ben", "id" to id, "room" to "standup", "ring_ms_left" to 30_000L)).single()
            val delivery = thread { fcm.onMessageReceived(RemoteMessage.Builder("relay@fcm").setData(data).build()) }
            // ring returns once the delivery thread has ended and an "is calling" notification is
            // showing.
            until { !delivery.isAlive && shown().any { it.contains("is calling") } }
        }
        ring("inv-1")
        // 31 seconds passes the 30,000 ms ring time, so the first ring has to end as a missed
        // call, the only notification left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(shown().toString(), posted.single().extras.getString("android.title")!!.startsWith("Missed call from"))
        ring("inv-2")
        // The second ring's notification is found by its title, and its Join action is replayed
        // through NotifyTapActivity.
        val join = posted.first { it.extras.getString("android.title")!!.contains("is calling") }.actions.single { it.title == "Join" }
        Robolectric.buildActivity(NotifyTapActivity::class.java, shadowOf(join.actionIntent).savedIntent).create()
        until { CallEngine.shared.joined.value }
        // Joining must clear the ringing call from CallKitService.
        assertEquals(null, CallKitService.shared.ringing)
        // Leaving frees the shared engine for the tests that follow.
        runBlocking { CallEngine.shared.leave() }
    }

    @Test
    @Config(application = LucidMeetApplication::class)
    fun callBackOnAMissedCallWhileTheAppIsAwayLeavesTheAppRunning() {
        annOnTheApp()
        app!!.pause().stop()
        // Presence reading off confirms the app is in the background before the push arrives.
        until { AppCore.shared.model.presenceState.value == "off" }
        telecomRefuses()
        val data = push.push(ann, "voip", "call", mapOf("k" to "call", "from" to ben, "conv" to "dm:$ben", "id" to "inv-1", "room" to "standup", "ring_ms_left" to 30_000L)).single()
        val delivery = thread { fcm.onMessageReceived(RemoteMessage.Builder("relay@fcm").setData(data).build()) }
        until { !delivery.isAlive && shown().any { it.contains("is calling") } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // After the ring time runs out, the only notification left has to offer a Call back
        // action.
        val back = posted.single().actions.single { it.title == "Call back" }
        // On a phone an exception that reaches the main thread's handler ends the app.
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        var crash: Throwable? = null
        // The main thread's handler is swapped so that an exception reaching it is recorded in
        // crash; finally puts the old handler back.
        main.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crash = e }
        try {
            Robolectric.buildActivity(NotifyTapActivity::class.java, shadowOf(back.actionIntent).savedIntent).create()
            // One second of main-looper time lets the call-back work run before crash is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        } finally { main.uncaughtExceptionHandler = handler }
        assertEquals(null, crash)
    }

    @Test
    @Config(application = LucidMeetApplication::class)
    fun withTheAppOpenAMessageToAnotherConversationIsNotified() = runBlocking {
        val b = chat(phone("Ben Best", ben, aside = true))
        annOnTheApp()
        // processPhase must be active, so the notification that follows is posted while the app is
        // in front.
        assertEquals(ScenePhase.active, MeetModel.processPhase())
        assertTrue(b.send("Lunch at noon?", ChatConvKey.dm(ann)))
        until { shown().any { it.endsWith("Lunch at noon?") } }
    }

    @Test
    @Config(application = LucidMeetApplication::class)
    fun backAtTheScreenAnnIsAvailableToBen() {
        val b = phone("Ben Best", ben, aside = true)
        annOnTheApp()
        fun seen() = b.people.value.firstOrNull { it.principal == ann }?.presence
        app!!.pause().stop()
        // Ben's view of Ann turns offline once her app goes to the background.
        until { seen() == "offline" }
        // Back under a dialog: started, her hello through, and only then resumed.
        app!!.restart()
        // Presence has to be online again before the activity resumes, matching the order
        // described in the comment above.
        until { AppCore.shared.model.presenceState.value == "online" }
        app!!.resume()
        until { seen() == "available" }
    }

    @Test
    @Config(application = LucidMeetApplication::class)
    fun aPushInTheBackgroundNamesItsSender() = runBlocking {
        val b = chat(phone("Ben Best", ben, aside = true))
        annOnTheApp()
        // Her first sync is over before Ben writes: nothing syncs again while the app is open.
        until { !ChatStore.current!!.loading }
        assertTrue(b.send("Lunch at noon?", ChatConvKey.dm(ann)))
        // Ann's store has to hold Ben's message before the app goes away.
        until { ChatStore.current!!.messages(ChatConvKey.dm(ben)).isNotEmpty() }
        app!!.pause().stop()
        // Presence reading off marks the app as in the background when the push is delivered.
        until { AppCore.shared.model.presenceState.value == "off" }
        deliver(msg("m5"))
        assertTrue(shown().toString(), "Ben Best: Sent you a message" in shown())
    }

    @Test
    @Config(application = LucidMeetApplication::class)
    fun aBackgroundPushIsAcceptedAndCatchesUpTheCRL() {
        annOnTheApp()
        // Writing the empty CRL makes the cache's CRL out of date, as checked on the next line, so
        // the background push has something to catch up.
        NotifyCacheWriter.writeCRL(NotifyCache.CRL.empty)
        assertFalse(NotifyCache.load()!!.crlCurrent(Instant.now()))
        deliver(push.push(ann, "background", "crl", mapOf("k" to "crl")).single())
        assertTrue(NotifyCache.load()!!.crlCurrent(Instant.now()))
    }

    @Test
    @Config(application = LucidMeetApplication::class)
    fun aChatSyncClearsTheNotificationOfAConversationReadElsewhere() = runBlocking {
        annOnTheApp()
        deliver(msg("m4"))
        // The delivered message leaves exactly one notification.
        assertEquals(1, posted.size)
        push.markRead(ann, "dm:$ben", Instant.now().epochSecond + 3600.0)
        // refresh is called directly, and the notification for the conversation read elsewhere has
        // to be gone once it returns.
        ChatStore.current!!.refresh()
        assertTrue(posted.isEmpty())
    }
}
