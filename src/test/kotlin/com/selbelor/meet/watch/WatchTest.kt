package com.selbelor.meet.watch

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.chat.ChatDataInit
import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.send
import com.selbelor.meet.chate2ee.OrgPolicyBook
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.StandInPhone
import com.selbelor.meet.core.StandInPhone.until
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.relay.StandInRelay

/** A paired watch's requests, handed over as the Wearable data layer hands them to the phone. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [WatchTest.PlayServicesHere::class])
class WatchTest {
    /** The phone has Play services, the host of the Wearable data layer. */
    @Implements(GoogleApiAvailability::class)
    class PlayServicesHere {
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }

    private val relay = StandInRelay()
    private val ctx = RuntimeEnvironment.getApplication()
    private val models = ArrayList<MeetModel>()

    @Before
    fun setUp() {
        StandInPhone.install(ctx); ChatDataInit.install(ctx)
        if (!WorkManager.isInitialized()) WorkManager.initialize(ctx, Configuration.Builder().build())
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
    }

    @After
    fun tearDown() {
        models.forEach { it.stopTrying() }; relay.close()
        WatchTransport.handler = null
    }

    private fun phone(name: String, email: String, aside: Boolean = false) =
        StandInPhone.signedIn(relay, name, email, aside = aside).also { models += it }

    /** The watch's request as the data layer hands it to the phone, and the reply it gets. */
    private fun ask(json: String): WatchAnswer {
        val task = Robolectric.buildService(WatchRequestService::class.java).get().onRequest("watch", "/aw1/req", json.toByteArray())!!
        until { task.isComplete }
        return WatchWire.decode(WatchAnswer.serializer(), task.result)!!
    }

    @Test
    fun aWatchRequestIsAnsweredFromTheChatsAndTheCall() = runBlocking {
        val ben = phone("Ben Best", "ben@example.org", aside = true)
        val ann = phone("Ann Able", "ann@example.org")
        val chat = ChatStore().also { it.attach(ann); it.refresh() }
        assertTrue(chat.send("Lunch at noon?", ChatConvKey.dm("ben@example.org")))
        var joined = ""
        ann.onJoinRequest = { room, _ -> joined = room }
        ben.invite(listOf("ann@example.org"), "standup", emptyMap())
        until { ann.incomingCall.value != null }
        // Wired as WatchLink.install wires the app's own link.
        val link = WatchLink::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val source = ChatStoreWatchSource(chat)
        link.chatSource = { source }
        link.engine = CallEngineWatchSource(CallEngine.shared)
        link.policy = OrgPolicyBookWatchSource(OrgPolicyBook.shared)
        link.attach(ctx, ann)
        val snapshot = link.snapshot(link.currentGate()!!, Instant.now())
        assertEquals("Ben Best: Lunch at noon?", snapshot.chats!!.single().let { "${it.title}: ${it.last}" })
        assertEquals("Ben Best", snapshot.incoming?.from)
        assertEquals(listOf("Lunch at noon?"), ask("""{"v":1,"op":"open","chat":"dm:ben@example.org"}""").messages?.map { it.text })
        assertTrue(ask("""{"v":1,"op":"answer","id":"${ann.incomingCall.value!!.id}"}""").ok)
        until { joined == "standup" }
    }
}
