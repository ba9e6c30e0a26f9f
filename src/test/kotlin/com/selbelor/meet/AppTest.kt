/*
 * Runs the app's MainActivity under Robolectric against a StandInRelay and drives its screens
 * through Screen helpers (click, type, until, clickTop), checking both what the screen shows and
 * the state of process-wide objects. The model, chat store, call engine, caption translator,
 * policy book and revocation store outlive every test, so setUp and tearDown reset them in a fixed
 * order. Activities opened by open() and far phones made by phone() or ben() are recorded so that
 * tearDown can close them. Tests wait by polling until a text or condition appears, with a time
 * bound, instead of sleeping for fixed spans.
 */
package com.selbelor.meet

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.E2EECRLStore
import com.selbelor.meet.call.E2EECrypto
import com.selbelor.meet.call.Peers
import com.selbelor.meet.captions.CaptionTranslator
import com.selbelor.meet.chat.ChatDataInit
import com.selbelor.meet.chat.ChatRoute
import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.readers
import com.selbelor.meet.chat.send
import com.selbelor.meet.chat.upload
import com.selbelor.meet.chate2ee.ChatAIRecord
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.ChatLogEntry
import com.selbelor.meet.chate2ee.OrgPolicyBook
import com.selbelor.meet.core.AdminItem
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.RelaySettings
import com.selbelor.meet.core.StandInPhone
import com.selbelor.meet.core.dicts
import com.selbelor.meet.crypto.SecIdentity
import com.selbelor.meet.crypto.SecKey
import com.selbelor.meet.notify.CallKitService
import com.selbelor.meet.notify.NotifyMessageSound
import com.selbelor.meet.notify.NotifyPrefs
import com.selbelor.meet.notify.NotifyRingtone
import java.io.File
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.relay.CallRelay
import stubs.relay.ChatRelay
import stubs.relay.E2EERelay
import stubs.relay.StandInRelay

/** The app from MainActivity, as LucidMeetApplication starts it, against the relay stand-in (stubs/relay). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class AppTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own relay,
     * which tearDown closes.
     */
    private val relay = StandInRelay()
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The same model object for the whole process, not a new one per test, which is why setUp and
     * tearDown both sign it out.
     */
    private val model = AppCore.shared.model
    /**
     * Every controller open() builds, so tearDown can remove its window and destroy the activity.
     */
    private val activities = ArrayList<ActivityController<MainActivity>>()
    /**
     * Far phones' models; tearDown calls stopTrying on each so none keeps contacting a relay that
     * has been closed.
     */
    private val phones = ArrayList<MeetModel>()

    @Before
    fun setUp() {
        // A fresh install, signed out, whatever an earlier test class left in the process's model.
        if (model.phase.value != MeetModel.Phase.signedOut) model.removeThisPhone()
        // A fresh install: the process's revocation lists are an earlier test's relay's (its CA's) and go.
        E2EECRLStore.shared = E2EECRLStore()
        // Animations off, as on a phone that turns them off: Robolectric's vsync comes at once, so an endless
        // progress indicator would keep the looper from ever being idle.
        Settings.Global.putFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        Screen.settleWithPopups()
        StandInPhone.startProviders(ctx)
        // Compose's UI dispatchers outlive each test, while Robolectric drops a test's queued looper messages and
        // frames: one left queued by an earlier test would keep them waiting (no recomposition) until they run.
        for (c in listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)) {
            // The dispatcher inside each UI context; the !! fails setup if the context has none.
            // The private field dispatchCallback is read by reflection and its frame callback is
            // run right away with the current time, so work it was holding runs now instead of
            // waiting for a frame. If that field is renamed, getDeclaredField throws
            // NoSuchFieldException and every test fails in setup.
            val d = c[ContinuationInterceptor]!!
            (d.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(d) as Choreographer.FrameCallback).doFrame(System.nanoTime())
        }
    }

    /**
     * Resets state in dependency order: model first, then calls and far phones, then the chat
     * store and windows, and the relay last, once nothing is left using it.
     */
    @After
    fun tearDown() {
        // The model lives as long as the process, which the tests share: each leaves it signed out.
        model.removeThisPhone()
        // Cleared so the update dialog from the relay-refusal test does not appear in the next
        // test.
        model.updateRequired.value = null
        // Sets the same target the caption tests set back after their own step, so a test that
        // fails midway does not pass its target on.
        CaptionTranslator.shared.setTarget("")
        // Leaves only when joined; runBlocking makes tearDown wait until the leave has finished
        // before the relay closes.
        runBlocking { if (CallEngine.shared.joined.value) CallEngine.shared.leave() }
        phones.forEach { it.stopTrying() }
        // A phone's chat store made after the app's is the current one, which the wipe clears: the app's goes too.
        ChatDataInit.store.clearAccountState()
        // The next test's screen must not find this one's windows.
        activities.forEach { c -> runCatching { c.get().windowManager.removeViewImmediate(c.get().window.decorView); c.pause().stop().destroy() } }
        // Closed only after the far phones have stopped and the activities are gone, so none of
        // them is still calling it.
        relay.close()
        // Runs whatever the closes above left queued on the main looper, before Robolectric drops
        // it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * With an intent, the activity starts as if that intent had launched it (a shared file, for
     * example); setup() takes it through create, start and resume before the Screen wraps it.
     */
    private fun open(intent: Intent? = null): Screen {
        val c = intent?.let { Robolectric.buildActivity(MainActivity::class.java, it) } ?: Robolectric.buildActivity(MainActivity::class.java)
        return Screen(c.setup().also { activities += it }.get())
    }

    /** Clicks [text] in the topmost window, a dialog over a screen that shows the same word. */
    @Suppress("UNCHECKED_CAST")
    private fun Screen.clickTop(text: String) {
        // WindowManagerGlobal is hidden, so it is reached by reflection; its mViews list holds the
        // root view of every window, in the order the windows were added.
        val g = Class.forName("android.view.WindowManagerGlobal")
        val views = g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null)) as List<View>
        // Depth-first search for the first view that is a ViewRootForTest, meaning the Compose
        // host of that window.
        fun root(v: View): ViewRootForTest? = v as? ViewRootForTest ?: (v as? ViewGroup)?.let { p -> (0 until p.childCount).firstNotNullOfOrNull { root(p.getChildAt(it)) } }
        // Flattens a node and all its descendants in pre-order, parent before children.
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        // Only the last window (the most recently added, here the dialog) is searched. Of its
        // clickable nodes whose subtree has a text exactly equal to the given text, the last one
        // in pre-order is chosen; if none matches, last throws NoSuchElementException.
        all(root(views.last())!!.semanticsOwner.unmergedRootSemanticsNode).last { n -> n.config.getOrNull(SemanticsActions.OnClick) != null &&
            all(n).any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true } }.config[SemanticsActions.OnClick].action!!.invoke()
        // Lets the click's effects run before the caller looks at the screen.
        idle()
    }

    /** Runs the main looper until the screen shows [text], for at most 20 s. */
    private fun Screen.until(text: String): Screen {
        // A wall-clock deadline, so slow relay threads do not count as looper time.
        val end = System.currentTimeMillis() + 20_000
        while (!shows(text)) {
            // On timeout, throws IllegalStateException with every text on screen, which shows what
            // appeared in place of the expected text.
            check(System.currentTimeMillis() < end) { "\"$text\" not on ${texts()}" }
            StandInPhone.idle()
            // The 20 ms pause gives relay and phone threads time to answer; with 20 s allowed this
            // is at most about 1000 rounds, fewer when idle itself takes time.
            Thread.sleep(20)
        }
        return this
    }

    /** Signs [name] in with a password on the welcome screen, to the main tabs. */
    private fun Screen.signIn(user: String, name: String, password: String = "pw"): Screen {
        // The relay account always has the password "pw", so a test can type a different one (the
        // empty-password test types "") and get a refusal.
        relay.user(user, "pw", name, "$user@example.org", approval = "auto")
        // The Organization field takes host and port, here the relay's web port on this machine.
        type("Organization", "localhost:${relay.webPort}")
        type("Username", user)
        type("Password", password)
        click("Sign in")
        return this
    }

    /**
     * The label "code" is only the clip's description; the welcome screen's Paste invite code
     * button reads the text.
     */
    private fun paste(text: String) =
        ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("code", text))

    /** An administrator's phone approves the one waiting request; returns its check code. */
    private fun approve(): String = runBlocking {
        // Registers an administrator on the relay and receives their private key and certificate.
        val (key, cert) = relay.admin("Ada Admin", "ada@example.org")
        // A relay client that signs in as that administrator and trusts the relay's CA.
        val admin = RelayClient(RelaySettings("localhost", relay.port, "127.0.0.1"), SecIdentity(SecKey("admin", key, cert.publicKey), cert), relay.ca)
        // single() requires exactly one pending request; none, or two, fails the test here.
        val item = AdminItem.from(admin.get("/v1/admin/pending").dicts("items")!!.single())
        // Approves with an empty reason; the join on the screen can only finish after this.
        admin.post("/v1/admin/decide", mapOf("kind" to item.kind, "id" to item.itemID, "approve" to true, "reason" to ""))
        // The code the relay gave the item, which the caller compares with the one on screen.
        item.checkCode
    }

    /** Joins: the check code the screen shows is the one the admin approves; then the tabs. */
    private fun Screen.joinApproved() {
        click("Join Lucid Meet")
        // until returns the Screen, so the line starting with "Check code: " is read from the
        // texts shown at that moment.
        val code = until("Check code: ").texts().first { it.startsWith("Check code: ") }
        // The comparison covers the whole line, prefix included, so a wrong label or a wrong code
        // both fail.
        assertEquals(code, "Check code: ${approve()}")
        // The Calendar tab showing means the join ended in the main tabs.
        until("Calendar")
    }

    @Test
    fun `signing in with a password opens the tabs, You and settings, and removing this phone signs out`() {
        // Removed first, so the later assertion shows that signing in attached the chat hook
        // again.
        model.eventHooks.remove("chat")
        val s = open().signIn("pat", "Pat Pass").until("Calendar")
        assertEquals(MeetModel.Phase.ready, model.phase.value)
        // Each pair is a tab and a text that only that tab's screen shows, so every tab switch is
        // checked.
        for ((tab, shows) in listOf("Activity" to "Nothing new", "Chat" to "Browse channels", "Calendar" to "New meeting", "Calls" to "Meetings")) {
            s.click(tab); s.until(shows)
        }
        assertTrue("the chat store attaches on sign-in", "chat" in model.eventHooks)
        s.click("You"); s.until("pat@example.org")
        // The confirm dialog shows a Remove button over settings, so the click is aimed at the
        // topmost window.
        s.click("Settings"); s.click("Remove Lucid Meet from this phone..."); s.clickTop("Remove")
        // The welcome screen's prompt returns once this phone is removed.
        s.until("Open an invite file")
        assertTrue(model.identity.value == null)
    }

    /** [name] signed in, in a channel of their own (with [others]) opened from the Chat tab; it is made once the chat
     *  store has synced (this phone's chat key published), as the app's first sync does after sign-in. */
    private fun Screen.inChannel(user: String, name: String, others: List<String> = emptyList()): Screen {
        signIn(user, name).until("Calendar")
        // Chat setup waits for presence to be online, so the store's refresh is not made before
        // the session is open.
        StandInPhone.until { model.presenceState.value == "online" }
        // refresh comes before createChannel, as the comment above this function needs: the store
        // syncs (publishing this phone's chat key) before the channel is made.
        runBlocking { ChatDataInit.store.run { refresh(); createChannel("plans", "", false, others) } }
        // until returns the Screen, so the channel row is clicked as soon as it appears in the
        // list.
        click("Chat"); until("plans").click("plans")
        return this
    }

    @Test
    fun `a poll is created, voted and closed in a channel`() {
        val s = open().inChannel("pia", "Pia Poll")
        s.click("Attach"); s.click("Poll")
        s.type("Ask a question", "Lunch where?"); s.type("Option", "Cafe"); s.type("Option", "Park")
        s.click("Post")
        // The vote count moves from 0 to 1; the singular "1 vote" is the text awaited next.
        s.until("Choose one · 0 votes").click("Park"); s.click("Vote")
        s.until("Choose one · 1 vote")
        // Closing is reached through the poll's options menu; the label then changes to Closed and
        // keeps the count.
        s.click("Poll options"); s.click("Close poll")
        s.until("Closed · 1 vote")
    }

    @Test
    fun `the chat settings pickers keep their choice`() {
        val s = open().inChannel("pat", "Pat Pass")
        s.click("More"); s.click("Info")
        // Mentions only is chosen here and then checked after Info is left and opened again, so
        // the choice has to be stored, not just drawn.
        s.click("Notifications"); s.click("Mentions only")
        s.click("Back"); s.click("More"); s.click("Info")
        assertTrue(s.texts().toString(), s.shows("Mentions only"))
        s.click("Back"); s.click("Back"); s.click("You"); s.click("Settings")
        s.click("Ringtone"); s.click("Aurora")
        s.click("Message sound"); s.click("Glass")
        // Checks the stored preferences themselves, as a pair, not only the screen.
        assertEquals(NotifyRingtone.aurora to NotifyMessageSound.glass, NotifyPrefs.ringtone to NotifyPrefs.messageSound)
        s.click("Back"); s.click("Settings")
        // Settings is reopened so the labels come from stored values.
        assertTrue(s.texts().toString(), s.shows("Aurora") && s.shows("Glass"))
    }

    @Test
    fun `the scan screen opens with the camera allowed`() {
        // Granted before open, so the scan screen opens without asking for the camera.
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        val s = open()
        s.click("Scan a code")
        // Cancel is clicked in the topmost window, the scan screen's, and must then be gone from
        // every text.
        s.until("Cancel").clickTop("Cancel")
        assertTrue(s.texts().toString(), !s.shows("Cancel"))
    }

    @Test
    fun `an empty password and a bad code are refused with their words`() {
        // An empty password is refused on the welcome screen, before any sign-in completes.
        val s = open().signIn("pat", "Pat Pass", password = "").until("Enter your password.")
        // A code that the app must refuse, checked by the message that follows.
        paste("LMJ1:not-a-code")
        s.click("Paste invite code")
        s.until("This is not a Lucid Meet invite.")
        // Neither refusal moves the model out of signedOut.
        assertEquals(MeetModel.Phase.signedOut, model.phase.value)
    }

    @Test
    fun `an invite file shared to the app joins once an admin approves`() {
        // Writes the relay-made invite bytes to a file in app storage, so a file Uri can be shared
        // to the activity.
        val file = File(ctx.filesDir, "ann.lucidinvite").apply { writeBytes(relay.invite("Ann Able", "ann@example.org")) }
        // ACTION_SEND with EXTRA_STREAM opens the app with the file; the invitee's name and email
        // line shows that the invite was read.
        open(Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)))
            .until("Ann Able, ann@example.org").joinApproved()
    }

    @Test
    fun `a pasted code joins once an admin approves`() {
        // relay.code turns the invite bytes into pasteable text; the clipboard is filled before
        // open, so it holds the code when the button is clicked.
        paste(relay.code(relay.invite("Bea Code", "bea@example.org")))
        val s = open()
        s.click("Paste invite code")
        s.until("Bea Code, bea@example.org").joinApproved()
    }

    @Test
    fun `an admin approves from settings the invite of a device she adds`() {
        // Registers the administrator first; signIn below then adds the password account for the
        // same user.
        relay.admin("Ada Admin", "ada@example.org")
        val s = open().signIn("ada", "Ada Admin").until("Calendar")
        // The device's safety code line shows the devices page has loaded before Add a device is
        // clicked.
        s.click("You"); s.click("My devices"); s.until("This device's safety code: "); s.click("Add a device")
        s.type("Device name", "Ada's tablet"); s.click("Make the invite")
        // The new device's invite waits for an admin; this admin then approves it in settings.
        s.until("Ada's tablet: waiting for an admin to approve the invite.").click("Done")
        // "1 waiting" shows that the invite just made is the one pending item.
        s.click("Back"); s.click("Settings"); s.until("1 waiting").click("Approvals")
        // Approve appears as a row button and then as the dialog's button, so the second click is
        // aimed at the topmost window.
        s.until("Ada Admin").click("Approve"); s.until("Approve Ada Admin?").clickTop("Approve"); s.until("Nothing is waiting.")
        s.click("Back"); s.click("Back"); s.click("My devices"); s.click("Add a device")
        // A second Add a device now reaches the share step, where the first one stopped at waiting
        // for approval.
        s.until("Share the invite file")
    }

    @Test
    fun `an incoming call shows over the tabs`() {
        // A phone where the app keeps the call audio (Telecom not used): the call rings in the app, over the tabs.
        val s = open().signIn("ann", "Ann Able").until("Calendar")
        // Resets the call-kit service so the call rings in the app, as the comment above says.
        CallKitService.shared.resetForTests()
        // The invite goes to the sessions open then: once the tabs show, the phone's session is opened.
        StandInPhone.until { model.presenceState.value == "online" }
        // The invite's ts is in seconds as a Double, like the other timestamps these tests build.
        relay.sendTo("ann@example.org", mapOf("type" to "invite", "id" to "i1", "from" to "ben@example.org", "from_name" to "Ben Best",
            "room" to "standup", "ts" to System.currentTimeMillis() / 1000.0, "kind" to "call", "others" to emptyList<String>()))
        // The in-app call banner appears first, then the caller's name on it.
        s.until("Lucid Meet call").until("Ben Best")
    }

    @Test
    fun `a relay refusing this build shows the update dialog`() {
        // Any non-empty message makes the relay refuse this build and carries the text the dialog
        // shows.
        relay.updateRequired = "This Lucid Meet is too old for Example Org. Update it."
        val s = open().signIn("pat", "Pat Pass")
        // The dialog's button text comes first, then part of the relay's message.
        s.until("Open App Tester").until("too old for Example Org")
    }

    @Test
    fun `a caption under the stage shows its outcome, and either Leave ends the call for a clean rejoin`() {
        // phone() signs a far phone in before this one; FarPhone wraps its model so the test can
        // post to the relay and wait for its events.
        val ben = Peers.FarPhone(phone("Ben Best", "ben@example.org").model!!)
        // Granted before the call so joining does not stop at a permission request.
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        val s = open().signIn("ann", "Ann Able").until("Calendar")
        StandInPhone.until { model.presenceState.value == "online" }
        val engine = CallEngine.shared
        // The far phone is in the room first, so joining it gives "2 in the call".
        ben.join("ausa")
        s.click("Calls"); s.click("Rooms")
        // Two rounds, one for each Leave label: the second join proves that the first leave left
        // nothing behind.
        for (leave in listOf("Leave", "Leave call")) {
            s.click("Join ausa"); s.until("2 in the call")
            if (leave == "Leave") {
                // No translation model on this phone: the line under the stage ends as said.
                CaptionTranslator.shared.setTarget("fr")
                // cseq 1 is the caption's first number; age 0 ms and duration 900 ms make it a
                // fresh, short line.
                ben.post("/v1/caption", mapOf("text" to "Morning all", "cseq" to 1, "age_ms" to 0, "dur_ms" to 900))
                s.until("Ben Best: Morning all")
                CaptionTranslator.shared.setTarget("")
            } else s.click("Hide the call")
            // Read before leaving, because leaving clears myPeer.
            val peer = engine.myPeer.value
            s.click(leave)
            // The far phone has to receive the leave event for this exact peer, not for an earlier
            // one.
            ben.await { it["type"] == "leave" && it["peer"] == peer }
            // Both the engine's peer and the model's room are empty before the next round joins.
            StandInPhone.until { engine.myPeer.value.isEmpty() && model.currentRoom.isEmpty() }
        }
    }

    @Test
    fun `a video call started right after Leave, while the relay still holds the leave, stays whole`() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        val ben = Peers.FarPhone(phone("Ben Best", "ben@example.org").model!!)
        val s = open().inChannel("ann", "Ann Able")
        // The far phone joins the channel's call room, worked out from the store's only channel.
        ben.join(ChatDataInit.store.callRoom(ChatConvKey.channel(ChatDataInit.store.channels.keys.single())))
        // The relay holds each leave for 1500 ms, so the old leave is answered after the new
        // call's join.
        relay.parts.filterIsInstance<CallRelay>().single().leaveDelay = 1500
        s.click("More"); s.click("Video call"); s.until("2 in the call")
        // The first call's peer, so the late leave can be told apart from the new call's leave.
        val old = CallEngine.shared.myPeer.value
        // The second call starts right away, while the first leave is still held.
        s.click("Leave"); s.click("More"); s.click("Video call"); s.until("2 in the call")
        // The old leave is answered after the new call's join: the new call's events still flow, and its Leave frees its seat.
        ben.await { it["type"] == "leave" && it["peer"] == old }
        ben.post("/v1/caption", mapOf("text" to "Still here", "cseq" to 1, "age_ms" to 0, "dur_ms" to 900))
        // A caption arriving after the late leave proves the new call still gets events.
        s.until("Ben Best: Still here")
        // The new call's peer, read before its Leave clears it.
        val peer = CallEngine.shared.myPeer.value
        s.click("Leave")
        ben.await { it["type"] == "leave" && it["peer"] == peer }
    }

    @Test
    fun `the lobby's Leave takes Ann out of the host's lobby and frees the Rooms page`() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        val ben = Peers.FarPhone(phone("Ben Best", "ben@example.org").model!!)
        val s = open().signIn("ann", "Ann Able").until("Calendar")
        StandInPhone.until { model.presenceState.value == "online" }
        // The far phone, as host, makes everyone who joins wait in the lobby.
        ben.join("ausa"); ben.post("/v1/stage", mapOf("action" to "lobby_option", "mode" to "all"))
        s.click("Calls"); s.click("Rooms"); s.click("Join ausa")
        // The screen stops at the lobby instead of joining.
        s.until("Waiting for the host to let you in")
        // Reads the waiting guests from the host's lobby event, so they can be admitted after the
        // leave.
        val guest = ((ben.await { it["why"] == "lobby" }["stage"] as Map<*, *>)["lobby"] as List<*>).map { (it as Map<*, *>)["guest"] }
        s.click("Leave")
        // The host receives an event whose why is lobby_leave.
        ben.await { it["why"] == "lobby_leave" }
        // The Rooms page offers the room again.
        s.until("Join ausa")
        // The host's later admit finds nobody waiting.
        assertEquals(0, (ben.post("/v1/lobby/admit", mapOf("guests" to guest))["admitted"] as Number).toInt())
        // Not joined, and no text containing "cancel" is left on screen.
        assertTrue(s.texts().toString(), !CallEngine.shared.joined.value && s.texts().none { "cancel" in it })
    }

    @Test
    fun `a video call started while the lobby's leave is on its way stays joined`() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        val ben = Peers.FarPhone(phone("Ben Best", "ben@example.org").model!!)
        // A second far phone, in the channel call, so that call has 2 people apart from the lobby.
        val cal = Peers.FarPhone(phone("Cal Cole", "cal@example.org").model!!)
        val s = open().signIn("ann", "Ann Able").until("Calendar")
        StandInPhone.until { model.presenceState.value == "online" }
        val store = ChatDataInit.store
        // The channel has no other members, so its call room is shared only with the second far
        // phone.
        runBlocking { store.refresh(); store.createChannel("plans", "", false, emptyList()) }
        ben.join("ausa"); ben.post("/v1/stage", mapOf("action" to "lobby_option", "mode" to "all"))
        cal.join(store.callRoom(ChatConvKey.channel(store.channels.keys.single())))
        // The lobby leave is held 3000 ms, longer than the walk to the new call.
        relay.parts.filterIsInstance<CallRelay>().single().leaveDelay = 3000
        s.click("Calls"); s.click("Rooms"); s.click("Join ausa"); s.until("Waiting for the host to let you in")
        // The lobby is left and the channel's video call is started before the relay answers the
        // leave.
        s.click("Leave"); s.click("Chat"); s.until("plans").click("plans"); s.click("More"); s.click("Video call"); s.until("2 in the call")
        // The lobby's leave is answered after the new call's join: the call stays, and its Leave frees its seat.
        ben.await { it["why"] == "lobby_leave" }
        // After the held leave reaches the host, a 500 ms pause lets its answer come in, and the
        // call count is checked again.
        Thread.sleep(500); s.until("2 in the call")
        val peer = CallEngine.shared.myPeer.value
        s.click("Leave")
        // The new call's Leave reaches the other member with this call's peer.
        cal.await { it["type"] == "leave" && it["peer"] == peer }
    }

    @Test
    fun `a caption whose translation is slow shows as said, marked translating`() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        val ben = Peers.FarPhone(phone("Ben Best", "ben@example.org").model!!)
        val s = open().signIn("ann", "Ann Able").until("Calendar")
        StandInPhone.until { model.presenceState.value == "online" }
        ben.join("ausa")
        s.click("Calls"); s.click("Rooms"); s.click("Join ausa"); s.until("2 in the call")
        // The translator's clock lives as long as the process: one left waiting on a looper message that Robolectric
        // dropped at an earlier test's end would never tick, nor start again.
        CaptionTranslator::class.java.getDeclaredField("clock").apply { isAccessible = true }.set(CaptionTranslator.shared, null)
        // Three translations out that never come back: Ben's line waits past the translator's 6 s.
        CaptionTranslator.shared.setTarget("fr")
        // Adds three entries timestamped now, in seconds, then takes one, before the caption is
        // posted.
        CaptionTranslator.shared.queue.run { repeat(3) { add("slow$it", "Hola", System.currentTimeMillis() / 1000.0) }; take() }
        ben.post("/v1/caption", mapOf("text" to "Morning all", "cseq" to 1, "age_ms" to 0, "dur_ms" to 900))
        // First the translating placeholder, then the line as said, marked (translating).
        s.until("Ben Best: Translating...").until("Ben Best: Morning all (translating)")
    }

    /** [name] on a phone of their own, signed in before this one, with a chat store attached and synced. */
    private fun phone(name: String, email: String): ChatStore =
        StandInPhone.chat(StandInPhone.signedIn(relay, name, email).also { phones += it })

    @Test
    fun `an app added to a channel and removed is listed on neither phone`() {
        // The relay gets an app that can be added to channels, with the display name awaited
        // below.
        relay.parts.filterIsInstance<E2EERelay>().single().app("standup", "Standup notes")
        val ben = phone("Ben Best", "ben@example.org")
        val s = open().inChannel("ann", "Ann Able", listOf("ben@example.org"))
        val key = ChatConvKey.channel(ChatDataInit.store.channels.keys.single())
        val app = "Standup (Example Org app)"
        s.click("More"); s.click("Info"); s.click("Add an app")
        s.until(app).click(app); s.click("Add Standup")
        // Waits until the other phone lists the app among the readers of the channel.
        StandInPhone.until { ben.readers(key).any { it.display == app } }
        s.click("Back"); s.until(app).click(app)
        s.click("Remove Standup"); s.clickTop("Remove")
        // After removal, the other phone no longer lists it.
        StandInPhone.until { ben.readers(key).none { it.display == app } }
        // Two members shows the app has left this screen's list too.
        s.until("2 members")
        assertTrue(s.texts().toString(), !s.shows(app) && !s.shows("could not be verified"))
    }

    @Test
    fun `a file deleted for everyone is gone from the other phone`() {
        val ben = phone("Ben Best", "ben@example.org")
        val s = open().signIn("ann", "Ann Able").until("Calendar")
        StandInPhone.until { model.presenceState.value == "online" }
        // The file goes as a DM to the far phone; on its side the conversation is keyed by this
        // user.
        ChatDataInit.store.upload("Agenda".toByteArray(), "notes.txt", ChatConvKey.dm("ben@example.org"))
        val fromAnn = ChatConvKey.dm("ann@example.org")
        // singleOrNull needs exactly one message, and it must carry one file.
        StandInPhone.until { ben.messages(fromAnn).singleOrNull()?.files?.size == 1 }
        s.click("Chat"); s.until("Ben Best").click("Ben Best")
        // The file's own options menu; its Delete is confirmed in the dialog.
        s.until("notes.txt").click("File options"); s.click("Delete file"); s.clickTop("Delete")
        // The message stays on the far phone but its file list is empty.
        StandInPhone.until { ben.messages(fromAnn).single().files.isEmpty() }
    }

    @Test
    fun `a sealed file is listed and opened under its own name`() {
        // DMs on this relay are sealed.
        relay.parts.filterIsInstance<ChatRelay>().single().sealedDMs = true
        val ben = phone("Ben Best", "ben@example.org")
        val s = open().signIn("ann", "Ann Able").until("Calendar")
        StandInPhone.until { model.presenceState.value == "online" }
        val toAnn = ChatConvKey.dm("ann@example.org")
        // The DM goes sealed from Ben's sync after its first message.
        runBlocking { ChatDataInit.store.refresh(); ben.send("Notes follow", toAnn); ben.refresh() }
        // "Agenda items" is 12 characters and so 12 bytes in UTF-8, the size the Files list shows
        // below.
        ben.upload("Agenda items".toByteArray(), "notes.txt", toAnn)
        s.click("Chat"); s.until("Ben Best").click("Ben Best"); s.until("notes.txt")
        s.click("More"); s.click("Info"); s.click("Files"); s.until("12 bytes").click("notes.txt")
        // The opened file is written under filesRoot under its own name and with its plain
        // contents.
        StandInPhone.until { ChatStore.filesRoot.walk().any { it.name == "notes.txt" && it.readText() == "Agenda items" } }
        // No encrypted.bin entry is shown in its place.
        assertTrue(s.texts().toString(), !s.shows("encrypted.bin"))
    }

    /** A device of Ben's, signed in before Ann signs in here (signed in after, it would take this phone's device key). */
    private fun ben(label: String = "Ben's phone") = StandInPhone.signedIn(relay, "Ben Best", "ben@example.org", label).also { phones += it }

    @Test
    fun `a DM from a peer's newly enrolled laptop opens live`() {
        relay.parts.filterIsInstance<ChatRelay>().single().sealedDMs = true
        // Only the first device has a chat store now; the laptop's comes later, below.
        val phone = StandInPhone.chat(ben()); val laptop = ben("Ben's laptop")
        val s = open().signIn("ann", "Ann Able").until("Calendar")
        StandInPhone.until { model.presenceState.value == "online" }
        val toAnn = ChatConvKey.dm("ann@example.org")
        // The DM goes sealed from Ben's sync after its first message.
        runBlocking { ChatDataInit.store.refresh(); phone.send("Hi Ann", toAnn); phone.refresh(); phone.send("Lunch at noon?", toAnn) }
        s.click("Chat"); s.until("Ben Best").click("Ben Best"); s.until("Lunch at noon?")
        // The laptop publishes its chat key only now, after Ann's phone has loaded Ben's.
        runBlocking { StandInPhone.chat(laptop).send("Sent from my laptop", toAnn) }
        s.until("Sent from my laptop")
    }

    @Test
    fun `the member-list question goes once answered`() {
        val b = StandInPhone.chat(ben())
        // The id is "c-" followed by eight "ab", 18 characters in all, and the member list has 2
        // addresses.
        val (id, who) = "c-" + "ab".repeat(8) to listOf("ann@example.org", "ben@example.org")
        // The log's first entry, a baseline of both members, with the zero hash as its previous
        // link.
        val d = ChatLogEntry(1, "baseline", "ben@example.org", b.e2ee.myDevice, who, System.currentTimeMillis(), ChatE2EE.zeroHash, "group")
        // The signature covers the entry's bytes for "ch:" plus the channel id and uses the far
        // phone's identity.
        val sig = E2EECrypto.sign(d.signedBytes("ch:$id"), b.model!!.identity.value!!.secIdentity!!)
        // The far phone's relay client and session, so the channel is created directly, not
        // through a chat store.
        val (client, session) = b.relay()
        // The posted log entry is the same entry rebuilt with its signature.
        runBlocking { client.post("/v1/channels/create", mapOf("session" to session, "id" to id, "kind" to "group", "name" to "plans", "members" to who, "e2ee" to true,
            "log" to ChatLogEntry(1, d.op, d.by, d.byDevice, who, d.ts, d.prev, d.kind, sig = sig).dict)) }
        val s = open().signIn("ann", "Ann Able").until("Calendar")
        s.click("Chat"); s.until("plans").click("plans")
        // Answers No to the member-list question.
        s.until("Yes, it's right").click("No")
        s.until("You said this member list is wrong, so sending is paused here. Start a new conversation with the right people.")
        // The question is gone once answered.
        assertTrue(s.texts().toString(), !s.shows("Is it right?"))
    }

    @Test
    fun `an AI history record is deleted by a swipe`() {
        val s = open().signIn("ann", "Ann Able").until("Calendar")
        StandInPhone.until { model.presenceState.value == "online" }
        val e2ee = ChatDataInit.store.e2ee
        // Writes an AI record that should show in AI history.
        runBlocking { ChatDataInit.store.refresh(); e2ee.writeAIRecord(ChatAIRecord.make("Who is on call?", "Ben", emptyList(), "device", "apple:foundation",
            "apple:foundation", "unclassified", "search", "answered", emptyList(), ChatAIRecord.Route("r1", emptyList(), "none", emptyList()), ChatAIRecord.Usage(0, 0, 0))) }
        // The search screen, as Search on the keyboard opens it from the Chat tab.
        s.click("Chat"); ChatDataInit.store.path = listOf(ChatRoute.Search(""))
        // A left swipe on the record's row deletes it.
        s.click("AI history"); s.until("Who is on call?").swipeLeft("Who is on call?")
        s.until("No AI answers yet.")
        // The record is gone from the store, not only from the screen.
        assertTrue(e2ee.aiHistory().isEmpty())
    }

    @Test
    fun `the owner makes and unmakes a co-owner and removes a member, then signs in to another organization`() {
        val ben = phone("Ben Best", "ben@example.org"); val cal = phone("Cal Cole", "cal@example.org")
        // A second organization (another CA), with its own policy in its hello; Dee's phone signs in before this one.
        val second = StandInRelay("Second Org").also { it.user("ann", "pw", "Ann Able", "ann@example.org", approval = "auto") }
        // Returns the policy's hash, checked later against the policy this phone holds.
        val policy = second.parts.filterIsInstance<E2EERelay>().single().orgPolicy(retention = mapOf("dm" to 1L))
        // The far phone signs in there before this phone, as the comment above says.
        val dee = StandInPhone.signedIn(second, "Dee Doe", "dee@example.org").also { phones += it }
        // Dee's DM there, which the organization's one-day retention has emptied two days on.
        runBlocking { dee.client!!.post("/v1/dm", mapOf("session" to dee.session, "to" to "ann@example.org", "text" to "Old news")) }
        // Moves that relay's clock 2 × 86,400,000 = 172,800,000 ms ahead, past a retention of 1
        // for DMs.
        second.parts.filterIsInstance<E2EERelay>().single().later = 2 * 86_400_000L
        // The finally reattaches the policy book and closes the second relay even when a step
        // fails.
        try {
            val s = open().inChannel("ann", "Ann Able", listOf("ben@example.org", "cal@example.org"))
            val key = ChatConvKey.channel(ChatDataInit.store.channels.keys.single())
            s.click("More"); s.click("Info")
            s.until("Ben Best").click("Ben Best"); s.click("Make co-owner")
            // Both this store and the far phone's must list the new co-owner in the log state's
            // admins.
            StandInPhone.until { listOf(ChatDataInit.store, ben).all { "ben@example.org" in it.e2ee.logState(key)?.admins.orEmpty() } }
            s.click("Ben Best"); s.click("Remove as co-owner")
            StandInPhone.until { listOf(ChatDataInit.store, ben).all { "ben@example.org" !in it.e2ee.logState(key)?.admins.orEmpty() } }
            // Cancel first: the member stays, and the same steps with Remove then remove them.
            s.click("Cal Cole"); s.click("Remove from chat"); s.clickTop("Cancel")
            s.click("Cal Cole"); s.click("Remove from chat"); s.clickTop("Remove")
            // The removed phone no longer has the channel, and the other phone has 2 members both
            // in its list and in its log state.
            StandInPhone.until { key.target !in cal.channels && ben.members(key).size == 2 && ben.e2ee.logState(key)?.members?.size == 2 }
            s.until("Members (2)")
            assertTrue(s.texts().toString(), !s.shows("could not be verified") && ben.e2ee.banners[key.id].orEmpty().none { "could not be verified" in it })
            // This phone removed, and signed in to the second organization at once.
            s.click("Back"); s.click("Back"); s.click("You"); s.click("Settings")
            // Removing this phone clears it before the second organization's sign-in.
            s.click("Remove Lucid Meet from this phone..."); s.clickTop("Remove")
            s.until("Open an invite file")
            s.type("Organization", "localhost:${second.webPort}"); s.type("Username", "ann"); s.type("Password", "pw"); s.click("Sign in")
            s.until("Calendar")
            // Waits until the policy this phone holds is the second relay's, by hash.
            StandInPhone.until { model.presenceState.value == "online" && OrgPolicyBook.shared.own?.hashHex == policy }
            // The DM's sender is listed as unread in the store.
            s.click("Chat"); StandInPhone.until { "dee@example.org" in ChatDataInit.store.dmUnread }
            // The sender's row shows but without any unread text on screen.
            assertTrue(s.texts().toString(), s.shows("Dee Doe") && !s.shows("unread"))
            // Refreshes before the far phone's chat store is made.
            runBlocking { ChatDataInit.store.refresh() }
            val d = StandInPhone.chat(dee)
            // The far phone makes a channel with this user and sends into it.
            runBlocking { d.send("Welcome aboard", d.createChannel("launch", "", false, listOf("ann@example.org"))) }
            s.until("launch").click("launch"); s.until("Welcome aboard")
            assertTrue(s.texts().toString(), !s.shows("could not be verified"))
        } finally {
            // The process's policy book follows the app's model again, as other tests find it.
            OrgPolicyBook.shared.attach(model)
            second.close()
        }
    }

    @Test
    fun `a sealed channel message read on opening stays read after a refresh`() {
        val ben = phone("Ben Best", "ben@example.org")
        val s = open().inChannel("ann", "Ann Able", listOf("ben@example.org"))
        val key = ChatConvKey.channel(ChatDataInit.store.channels.keys.single())
        // Leaves the channel, so the message arrives while it is closed.
        s.click("Back")
        // The far phone has to see the channel before sending.
        StandInPhone.until { key.target in ben.channels }
        runBlocking { ben.send("Kickoff Monday", key) }
        s.until("plans").click("plans"); s.until("Kickoff Monday")
        s.click("Back")
        // The refresh must not bring the read message back as unread.
        runBlocking { ChatDataInit.store.refresh() }
        assertEquals(0L, ChatDataInit.store.channels[key.target]?.unread)
    }

    @Test
    fun `a plain member of a private channel is offered no adds until made co-owner, and an app's row no co-owner`() {
        relay.parts.filterIsInstance<E2EERelay>().single().app("standup", "Standup notes")
        val ben = phone("Ben Best", "ben@example.org")
        val s = open().signIn("ann", "Ann Able").until("Calendar")
        StandInPhone.until { model.presenceState.value == "online" }
        runBlocking { ChatDataInit.store.refresh(); ben.refresh() }
        // Created by the far phone with true as the third argument, where the other tests pass
        // false, and with this user as a member.
        val key = runBlocking { ben.createChannel("plans", "", true, listOf("ann@example.org")) }
        s.click("Chat"); s.until("plans").click("plans")
        s.click("More"); s.click("Info"); s.until("Ben Best")
        // As a plain member, this user is offered neither adding people nor adding an app.
        assertTrue(s.texts().toString(), !s.shows("Add people") && !s.shows("Add an app"))
        // The far phone makes this user an admin.
        runBlocking { ben.changeMember(key, "admin", "ann@example.org") }
        StandInPhone.until { "ann@example.org" in ChatDataInit.store.e2ee.logState(key)?.admins.orEmpty() }
        s.click("Back"); s.click("More"); s.click("Info"); s.click("Add an app")
        s.until("Standup (Example Org app)").click("Standup (Example Org app)"); s.click("Add Standup")
        // The app's address is in the far phone's log-state members.
        StandInPhone.until { "standup@apps.example.org" in ben.e2ee.logState(key)?.members.orEmpty() }
        s.until("Members (3)").click("standup@apps.example.org")
        // The app's row offers no Make co-owner.
        assertTrue(s.texts().toString(), !s.shows("Make co-owner"))
        s.click("Remove from chat"); s.clickTop("Remove")
        StandInPhone.until { "standup@apps.example.org" !in ben.e2ee.logState(key)?.members.orEmpty() }
        // Removing the app raises no verification warning on either phone.
        assertTrue(s.texts().toString(), !s.shows("could not be verified") && ben.e2ee.banners[key.id].orEmpty().none { "could not be verified" in it })
    }

    @Test
    fun `after this phone is removed, only the policy of a second organization of the same domain shows and holds`() {
        // The first relay's policy keeps channels 30, as the banner awaited below shows.
        relay.parts.filterIsInstance<E2EERelay>().single().orgPolicy(retention = mapOf("channel" to 30L))
        val second = StandInRelay("Second Org").also { it.user("ann", "pw", "Ann Able", "ann@example.org", approval = "auto") }
        // The second relay's policy keeps channels 7, under its own org name; its hash is kept.
        val policy = second.parts.filterIsInstance<E2EERelay>().single().orgPolicy(retention = mapOf("channel" to 7L), org = "second")
        try {
            val s = open().inChannel("ann", "Ann Able").until("Example Org deletes messages after 30 days.")
            s.click("Back"); s.click("You"); s.click("Settings")
            s.click("Remove Lucid Meet from this phone..."); s.clickTop("Remove")
            s.until("Open an invite file")
            s.type("Organization", "localhost:${second.webPort}"); s.type("Username", "ann"); s.type("Password", "pw"); s.click("Sign in")
            s.until("Calendar")
            StandInPhone.until { model.presenceState.value == "online" }
            runBlocking { ChatDataInit.store.run { refresh(); createChannel("launch", "", false, emptyList()) } }
            s.click("Chat"); s.until("launch").click("launch"); s.until("Second Org deletes messages after 7 days.")
            // Nothing from the first organization remains on screen, and the held policy is the
            // second's.
            assertTrue(s.texts().toString(), !s.shows("Example Org") && OrgPolicyBook.shared.own?.hashHex == policy)
        } finally {
            second.close()
        }
    }

    @Test
    fun `the organization's archive is signed into a channel and a group, and out again under a newer policy without it`() {
        val e2ee = relay.parts.filterIsInstance<E2EERelay>().single()
        val ben = phone("Ben Best", "ben@example.org")
        val s = open().inChannel("ann", "Ann Able", listOf("ben@example.org"))
        val key = ChatConvKey.channel(ChatDataInit.store.channels.keys.single())
        // Both members, the archive's address and both chat stores, checked together below.
        val (everyone, archive, stores) = Triple(listOf("ann@example.org", "ben@example.org"), "archive@apps.example.org", listOf(ChatDataInit.store, ben))
        // True when, in every store, the archive is or is not in both the member list and the
        // log-state members, as on says.
        fun archived(k: ChatConvKey, on: Boolean) = stores.all { (archive in it.members(k)) == on && (archive in it.e2ee.logState(k)?.members.orEmpty()) == on }
        // Turns on archiving for everyone and returns the archive's key and certificate.
        val (archiveKey, archiveCert) = e2ee.archive(everyone)
        // Waits until the policy this phone holds names an archive.
        StandInPhone.until { OrgPolicyBook.shared.own?.archive != null }
        // The send signs the archive in and waits for it ("Not sent", whose Retry goes once the relay has applied the
        // entry), unless a refresh of the channel signed it in first and the send goes at once: either is the app's rule.
        s.type("Message", "Kickoff Monday"); s.click("Send")
        // Either outcome the comment above allows: a Not sent mark, or the message already on the
        // far phone.
        StandInPhone.until { s.shows("Not sent") || ben.messages(key).any { it.text == "Kickoff Monday" } }
        StandInPhone.until { archived(key, true) }
        // Retry only when the send waited.
        if (s.shows("Not sent")) s.click("Retry")
        StandInPhone.until { ben.messages(key).any { it.text == "Kickoff Monday" } }
        // A group made by the far phone with group = true, which must also take the archive in.
        val group = runBlocking { ben.createChannel("crew", "", false, listOf("ann@example.org"), group = true) }
        StandInPhone.until { archived(group, true) }
        // A client signed in as the archive, trusting the relay's CA.
        val reader = RelayClient(RelaySettings("localhost", relay.port, "127.0.0.1"), SecIdentity(SecKey("archive", archiveKey, archiveCert.publicKey), archiveCert), relay.ca)
        // The archive now has key wraps, so it can read.
        assertTrue(runBlocking { reader.get("/v1/chat/keys") }.dicts("wraps")!!.isNotEmpty())
        // A newer policy without the archive: the next send writes "unarchive", and goes.
        e2ee.orgPolicy(toAll = everyone)
        StandInPhone.until { OrgPolicyBook.shared.own?.archive == null }
        s.type("Message", "Agenda soon"); s.click("Send")
        // The archive is out of both stores and the message has arrived.
        StandInPhone.until { archived(key, false) && ben.messages(key).any { it.text == "Agenda soon" } }
        assertTrue(s.texts().toString(), !s.shows("could not be verified") && stores.all { it.e2ee.banners[key.id].orEmpty().none { b -> "could not be verified" in b } })
        // The list shows that archiving was turned off.
        s.click("Back"); s.until("Example Org turned off archiving")
    }

    @Test
    fun `an encrypted channel archived by its owner leaves both phones' lists and its member log as it was`() {
        val ben = phone("Ben Best", "ben@example.org")
        val s = open().inChannel("ann", "Ann Able", listOf("ben@example.org"))
        val key = ChatConvKey.channel(ChatDataInit.store.channels.keys.single())
        // The far phone made by phone() just above, its model the last added to phones.
        val benClient = phones.last().client!!
        // Reads the channel's member log from the relay through the far phone's client.
        fun log() = runBlocking { benClient.get("/v1/chat/log", mapOf("cid" to ChatE2EE.channelCid(key.target))) }.dicts("log")!!
        // The log before archiving, compared after.
        val entries = log()
        s.click("More"); s.click("Info"); s.click("Archive"); s.until("Archive plans?").clickTop("Archive")
        // Archived on the far phone, and the channel gone from this screen's list.
        StandInPhone.until { ben.channels[key.target]?.archived != null && !s.shows("plans") }
        // The log is unchanged, and neither store shows a verification warning.
        assertTrue(s.texts().toString(), log() == entries &&
            listOf(ChatDataInit.store, ben).all { it.e2ee.banners[key.id].orEmpty().none { b -> "could not be verified" in b } })
    }
}
