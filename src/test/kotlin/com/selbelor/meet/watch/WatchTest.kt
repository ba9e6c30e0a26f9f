/*
 * Tests how the phone serves a paired watch. Shadows replace Play services and the Wearable
 * clients: they report one watch node, and every data item the phone puts is decoded into
 * published. Requests reach WatchRequestService.onRequest as bytes, and the answers are decoded
 * with WatchWire. link() builds a WatchLink with chat, call engine and policy sources and attaches
 * it to a model. Tests that sign in through MainActivity either have calls ring through Telecom or
 * not. tearDown resets the same process-wide state as NotifyTest, plus WatchTransport.handler.
 */
package com.selbelor.meet.watch

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.telecom.TelecomManager
import androidx.core.telecom.CallsManager
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PutDataRequest
import com.google.firebase.messaging.RemoteMessage
import com.selbelor.meet.AppCore
import com.selbelor.meet.LucidMeetApplication
import com.selbelor.meet.MainActivity
import com.selbelor.meet.Screen
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.chat.ChatDataInit
import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.send
import com.selbelor.meet.chate2ee.OrgPolicyBook
import com.selbelor.meet.core.AppPushService
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.StandInPhone
import com.selbelor.meet.core.StandInPhone.until
import com.selbelor.meet.notify.CallActionReceiver
import com.selbelor.meet.notify.CallKitService
import com.selbelor.meet.notify.LucidCallService
import com.selbelor.meet.notify.LucidMessagingService
import com.selbelor.meet.notify.PushSeal
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowTelecomManager
import stubs.relay.PushRelay
import stubs.relay.StandInRelay

/** A paired watch's requests, handed over as the Wearable data layer hands them to the phone. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [WatchTest.PlayServicesHere::class, WatchTest.WatchAppThere::class,
    WatchTest.WatchConnected::class, WatchTest.WatchData::class])
class WatchTest {
    /** The phone has Play services, the host of the Wearable data layer. */
    @Implements(GoogleApiAvailability::class)
    class PlayServicesHere {
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }

    /** A watch with the app on it (the data layer's capability, node and data clients): what the phone puts there
     *  goes to [published]. */
    @Implements(className = "com.google.android.gms.wearable.internal.zzao")
    class WatchAppThere {
        @Implementation
        fun getCapability(name: String, filter: Int): Task<CapabilityInfo> =
            Tasks.forResult(object : CapabilityInfo { override fun getName() = name; override fun getNodes() = setOf(watch) })
    }

    @Implements(className = "com.google.android.gms.wearable.internal.zzhb")
    class WatchConnected {
        @Implementation
        fun getConnectedNodes(): Task<List<Node>> = Tasks.forResult(listOf(watch))
    }

    @Implements(className = "com.google.android.gms.wearable.internal.zzdd")
    class WatchData {
        @Implementation
        fun putDataItem(request: PutDataRequest): Task<DataItem> {
            // The put request's bytes are decoded as a WatchSnapshot; !! makes the put throw if
            // decoding returns null.
            published += WatchWire.decode(WatchSnapshot.serializer(), request.data)!!
            // A null data item is returned, since the test reads only published.
            return Tasks.forResult(null)
        }
    }

    companion object {
        val watch = object : Node { override fun getId() = "watch"; override fun getDisplayName() = "Watch"; override fun isNearby() = true }
        /**
         * Shadow methods are separate from the test instance, so what they record lives in the
         * companion; this list also allows reads while puts are being added.
         */
        val published = CopyOnWriteArrayList<WatchSnapshot>()
    }

    private val relay = StandInRelay()
    private val ctx = RuntimeEnvironment.getApplication()
    private val models = ArrayList<MeetModel>()

    @Before
    fun setUp() {
        StandInPhone.install(ctx); ChatDataInit.install(ctx)
        if (!WorkManager.isInitialized()) WorkManager.initialize(ctx, Configuration.Builder().build())
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        // published is shared across tests, so it is emptied before each one.
        published.clear()
        CallKitService.shared.resetForTests()
    }

    @After
    fun tearDown() {
        // The app's model lives as long as the process: a test that signed it in leaves it signed out, its screen gone.
        app?.let { c -> AppCore.shared.model.removeThisPhone(); runCatching { c.get().windowManager.removeViewImmediate(c.get().window.decorView); c.pause().stop().destroy() } }
        CallKitService.shared.resetForTests()
        telecomBound.invoke(CallsManager.Companion, telecomDefault)
        models.forEach { it.stopTrying() }; relay.close()
        // Clears any handler set during the test so it does not carry into the next one.
        WatchTransport.handler = null
        AppPushService.shared.signOut(null, "")
    }

    private fun phone(name: String, email: String, aside: Boolean = false) =
        StandInPhone.signedIn(relay, name, email, aside = aside).also { models += it }

    private var app: ActivityController<MainActivity>? = null
    private val telecomBound = CallsManager.Companion::class.java.getMethod("setMBackwardsCompatUpperBound\$core_telecom", Int::class.java)
    private val telecomDefault = CallsManager.Companion::class.java.getMethod("getMBackwardsCompatUpperBound\$core_telecom").invoke(CallsManager.Companion)

    /** A link wired as WatchLink.install wires the app's own, to [model]. */
    private fun link(model: MeetModel, chat: ChatStore) = WatchLink::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance().also {
        val source = ChatStoreWatchSource(chat)
        // chatSource is a function that hands back the same source on every call.
        it.chatSource = { source }
        it.engine = CallEngineWatchSource(CallEngine.shared)
        it.policy = OrgPolicyBookWatchSource(OrgPolicyBook.shared)
        // attach comes last, once every source is set.
        it.attach(ctx, model)
    }

    /** The watch's request as the data layer hands it to the phone, and the reply it gets. */
    private fun ask(json: String): WatchAnswer {
        // The node id "watch" and the path /aw1/req are passed as the data layer would; onRequest
        // has to return a task, hence the !!.
        val task = Robolectric.buildService(WatchRequestService::class.java).get().onRequest("watch", "/aw1/req", json.toByteArray())!!
        // The task may complete later, so it is polled before its result is read.
        until { task.isComplete }
        return WatchWire.decode(WatchAnswer.serializer(), task.result)!!
    }

    @Test
    fun aWatchRequestIsAnsweredFromTheChatsAndTheCall() = runBlocking {
        val ben = phone("Ben Best", "ben@example.org", aside = true)
        val ann = phone("Ann Able", "ann@example.org")
        // refresh loads Ann's chats before she sends.
        val chat = ChatStore().also { it.attach(ann); it.refresh() }
        assertTrue(chat.send("Lunch at noon?", ChatConvKey.dm("ben@example.org")))
        var joined = ""
        ann.onJoinRequest = { room, _ -> joined = room }
        // Ben's invite reaches Ann asynchronously, so the test waits until her model shows an
        // incoming call.
        ben.invite(listOf("ann@example.org"), "standup", emptyMap())
        until { ann.incomingCall.value != null }
        val link = link(ann, chat)
        // currentGate must be non-null for a snapshot to be taken.
        val snapshot = link.snapshot(link.currentGate()!!, Instant.now())
        assertEquals("Ben Best: Lunch at noon?", snapshot.chats!!.single().let { "${it.title}: ${it.last}" })
        assertEquals("Ben Best", snapshot.incoming?.from)
        // The open op with the dm key has to return that conversation's messages, here the one
        // just sent.
        assertEquals(listOf("Lunch at noon?"), ask("""{"v":1,"op":"open","chat":"dm:ben@example.org"}""").messages?.map { it.text })
        // Answering by the invite's own id has to succeed, and onJoinRequest then records the
        // room.
        assertTrue(ask("""{"v":1,"op":"answer","id":"${ann.incomingCall.value!!.id}"}""").ok)
        until { joined == "standup" }
    }

    /** Ann signed in on MainActivity's screen, the app set up by LucidMeetApplication; calls rung through Telecom
     *  when [telecom]. */
    private fun annOnTheApp(telecom: Boolean): MeetModel {
        val ann = AppCore.shared.model
        if (ann.phase.value != MeetModel.Phase.signedOut) ann.removeThisPhone()
        AppCore.shared.callKitService = CallKitService.shared
        CallKitService.shared.model = ann
        // With telecom, the call service is started and the Telecom shadow accepts every call;
        // without it, no Telecom set-up is done.
        if (telecom) {
            CallKitService.shared.start(ctx)
            telecomBound.invoke(CallsManager.Companion, 35)
            shadowOf(ctx.getSystemService(TelecomManager::class.java)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL)
        }
        Settings.Global.putFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        relay.user("ann", "pw", "Ann Able", "ann@example.org", approval = "auto")
        val s = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().also { app = it }.get())
        s.type("Organization", "localhost:${relay.webPort}"); s.type("Username", "ann"); s.type("Password", "pw"); s.click("Sign in")
        // Sign-in counts as done once presence reads online.
        until { ann.presenceState.value == "online" }
        return ann
    }

    @Test
    @Config(application = LucidMeetApplication::class)
    fun theWatchShowsACallThatTelecomRings() {
        val ann = annOnTheApp(telecom = true)
        relay.sendTo("ann@example.org", mapOf("type" to "invite", "id" to "i1", "from" to "ben@example.org", "from_name" to "Ben Best",
            "room" to "standup", "ts" to System.currentTimeMillis() / 1000.0, "kind" to "call", "others" to emptyList<String>()))
        until { ann.invites.value.isNotEmpty() }
        val link = link(ann, ChatStore.current!!)
        assertEquals("Ben Best", link.snapshot(link.currentGate()!!, Instant.now()).incoming?.from)
        // Telecom rings it: the app's own ring screen stays away.
        assertNull(ann.incomingCall.value)
    }

    private val push by lazy { relay.parts.filterIsInstance<PushRelay>().single() }
    private val fcm by lazy { Robolectric.buildService(LucidMessagingService::class.java).get() }

    /** [ann]'s phone registered for pushes, with the token FCM hands the app. */
    private fun registered(ann: MeetModel) {
        AppPushService.shared.attach(ann)
        fcm.onNewToken("fcm-token-1")
        // Polls until the relay knows Ann's device and PushSeal holds a person key.
        until { push.devicesOf("ann@example.org").isNotEmpty() && PushSeal.personKey() != null }
    }

    /** Ben's call [id] rung by its VoIP push, which FCM delivers on a thread of its own. */
    private fun ring(id: String) {
        val data = push.push("ann@example.org", "voip", "call",
            mapOf("k" to "call", "from" to "ben@example.org", "conv" to "dm:ben@example.org", "id" to id, "room" to "standup", "ring_ms_left" to 30_000L)).single()
        val delivery = thread { fcm.onMessageReceived(RemoteMessage.Builder("relay@fcm").setData(data).build()) }
        // Returns only after the delivery thread has ended.
        until { !delivery.isAlive }
    }

    @Test
    @Config(application = LucidMeetApplication::class)
    fun theWatchDeclinesAndAnswersARingKnownOnlyFromItsPush() {
        val ann = annOnTheApp(telecom = false)
        registered(ann)
        link(ann, ChatStore.current!!)
        ring("inv-1")
        // Declining by the pushed id has to succeed and leave nothing ringing in CallKitService.
        assertTrue(ask("""{"v":1,"op":"decline","id":"inv-1"}""").ok)
        assertNull(CallKitService.shared.ringing)
        ring("inv-2")
        // A second ring is answered from the watch, and the shared engine then has to report
        // joined.
        assertTrue(ask("""{"v":1,"op":"answer","id":"inv-2"}""").ok)
        until { CallEngine.shared.joined.value }
        runBlocking { CallEngine.shared.leave() }
    }

    @Test
    @Config(application = LucidMeetApplication::class)
    fun aRingKnownOnlyFromItsPushComesAndGoesOnTheWatch() {
        val ann = annOnTheApp(telecom = false)
        registered(ann)
        link(ann, ChatStore.current!!)
        ring("inv-1")
        // The pushed ring has to reach the watch as the incoming call of the latest published
        // snapshot.
        until { published.lastOrNull()?.incoming?.id == "inv-1" }
        // Nobody answers: the ring time runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // After the ring's 30,000 ms, the latest snapshot has to show no incoming call.
        until { published.last().incoming == null }
    }

    @Test
    @Config(application = LucidMeetApplication::class)
    fun aPushedRingDeclinedFromItsNotificationOrTheWatchTellsTheCallerAtOnce() {
        val ben = phone("Ben Best", "ben@example.org", aside = true)
        val ann = annOnTheApp(telecom = true)
        registered(ann)
        link(ann, ChatStore.current!!)
        // Notifications are permitted so the call service's notification gets posted and can be
        // read.
        shadowOf(ctx).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        app!!.pause().stop()
        // The test waits until the app is in the background with presence off.
        until { ann.presenceState.value == "off" }
        // invited() posts a real invite as Ben and rings the id it returns by push, so the pushed
        // ring and the invite share one id; each call makes a new invite.
        fun invited() = runBlocking { ben.client!!.post("/v1/invite", mapOf("session" to ben.session, "to" to listOf("ann@example.org"), "room" to "standup")) }
            .let { (it["ids"] as List<*>).single() as String }.also(::ring)
        invited()
        // Telecom rings it with the call service's notification, whose Decline the system hands to its receiver.
        val started = generateSequence { shadowOf(ctx).nextStartedService }.first { it.component?.className == LucidCallService::class.java.name }
        Robolectric.buildService(LucidCallService::class.java, started).create().startCommand(0, 1)
        // single() expects the call notification alone, and its decline PendingIntent is read from
        // the EXTRA_DECLINE_INTENT extra.
        val decline = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single().extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!
        CallActionReceiver().onReceive(ctx, shadowOf(decline).savedIntent)
        // Ben has to see exactly one decline notice, with Ann still in the background.
        until { ben.callerNotices.value == listOf("Ann Able declined.") && ann.presenceState.value == "off" }
        // A second invite is declined from the watch, and Ben then has to hold two notices.
        assertTrue(ask("""{"v":1,"op":"decline","id":"${invited()}"}""").ok)
        until { ben.callerNotices.value.size == 2 }
    }
}
