/*
 * Drives the Compose chat screens under Robolectric against a StandInRelay. Each test signs people
 * in through StandInPhone and seeds data through store calls such as send, createChannel and
 * schedule. It then renders a screen with show and uses until to poll the Screen wrapper for
 * expected text before clicking or typing. One activity and one Screen serve the whole test, and
 * each show replaces the activity's content. Every model and store made by chat is recorded so
 * tearDown can remove the window, idle the main looper, cancel and clear each store, stop each
 * model and close the relay, in that order.
 */
package com.selbelor.meet.chat

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.work.Configuration
import androidx.work.WorkManager
import com.selbelor.meet.AppCore
import com.selbelor.meet.Screen
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.registerChatHooks
import com.selbelor.meet.chate2ee.ChatE2EEService
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.StandInPhone
import com.selbelor.meet.core.StandInPhone.until
import java.time.Instant
import kotlinx.coroutines.cancel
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
import stubs.relay.E2EERelay
import stubs.relay.StandInRelay

/** The chat screens, each in ChatEnvironment as RootView shows them, against the relay stand-in (stubs/relay). */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so that a list's rows are all laid out and readable.
@Config(application = Application::class, qualifiers = "w411dp-h3000dp")
class ChatScreensTest {
    /**
     * Every phone signed in during a test talks to this relay; tearDown closes it only after all
     * users of it are stopped.
     */
    private val relay = StandInRelay()
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Filled by chat so tearDown can call stopTrying on each model.
     */
    private val models = ArrayList<MeetModel>()
    private val stores = ArrayList<ChatStore>()
    private val ann = "ann@example.org"
    private val ben = "ben@example.org"
    /**
     * Built once per test instance; show swaps this activity's content instead of starting another
     * activity.
     */
    private val started = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    /**
     * The same Screen is returned by every show, so an earlier reference reads whatever content
     * was set last.
     */
    private val screen = Screen(started.get())

    @Before
    fun setUp() {
        Screen.settleWithPopups()
        // Installed before any store is made in the test.
        StandInPhone.install(ctx); ChatDataInit.install(ctx); DocsInit.install(ctx)
        // The chat store schedules its later-messages work, as the app's WorkManager set-up allows.
        if (!WorkManager.isInitialized()) WorkManager.initialize(ctx, Configuration.Builder().build())
    }

    @After
    fun tearDown() {
        // The next test's screen must not find this one's windows, nor the next test this one's stores.
        runCatching { started.get().windowManager.removeViewImmediate(started.get().window.decorView); started.pause().stop().destroy() }
        // Compose's work left posted now would be dropped between tests, leaving its process-wide dispatcher waiting.
        shadowOf(Looper.getMainLooper()).idle()
        // Each store's scope is cancelled before its account state is cleared.
        stores.forEach { it.scope.cancel(); it.clearAccountState() }
        // AppCore is process-wide, so its store reference is dropped so that the next test does
        // not reach this one.
        AppCore.shared.chatStore = null
        // Resets ChatStore's private field through reflection; the null receiver in set works only
        // because the field is static.
        ChatStore::class.java.getDeclaredField("current").apply { isAccessible = true }.set(null, null)
        models.forEach { it.stopTrying() }
        relay.close()
    }

    /** [name] signed in, with an e2ee engine and a chat store of the phone's own attached and synced, as the app does at sign-in. */
    private fun chat(name: String, email: String): ChatStore =
        StandInPhone.chat(StandInPhone.signedIn(relay, name, email).also { models += it }).also { stores += it }

    /**
     * Wraps the content in ChatEnvironment with the store and its model; store.model must be
     * non-null here, or the !! throws.
     */
    private fun show(store: ChatStore, content: @Composable () -> Unit): Screen {
        started.get().setContent { ChatEnvironment(store, store.model!!, content) }
        return screen
    }

    @Test
    fun theListShowsADmAChannelAndAMeetingAndFiltersThem() = runBlocking {
        val a = chat("Ann Able", ann); val b = chat("Ben Best", ben)
        assertTrue(a.send("Lunch at noon?", ChatConvKey.dm(ben)))
        a.createChannel("plans", "", false, listOf(ben))
        val now = Instant.now()
        a.schedule("Planning", now.minusSeconds(60), now.plusSeconds(1800), listOf(ben), emptyList(), "", "none", false)
        val s = show(b) { ChatListScreen() }
        until { s.shows("Ann Able") && s.shows("plans") && s.shows("Meeting chats") }
        s.click("Filter"); s.click("Unread")
        // texts() is the failure message, so a failing run prints what was on screen.
        assertTrue(s.texts().toString(), s.shows("Ann Able") && !s.shows("plans") && !s.shows("Meeting chats"))
    }

    @Test
    fun aMessageSentInAConversationShowsInTheListAndAnEmptyOneIsNotSent() = runBlocking {
        val a = chat("Ann Able", ann); chat("Ben Best", ben)
        val toBen = ChatConvKey.dm(ben)
        assertTrue(a.send("Lunch at noon?", toBen))
        val s = show(a) { ChatListScreen() }
        until { s.shows("Ben Best") }
        s.click("Ben Best")
        s.type("Message Ben Best", "   ")
        s.click("Send")
        // Still only the first DM: the three-space text added no message.
        assertEquals(1, a.messages(toBen).size)
        s.type("Message Ben Best", "See you there")
        s.click("Send")
        // Waits for the reply to be delivered, neither pending nor failed, before going back to
        // the list.
        until { a.messages(toBen).any { it.text == "See you there" && !it.pending && !it.failed } }
        s.click("Back")
        until { s.shows("See you there") }
    }

    @Test
    @Config(qualifiers = "w411dp-h600dp")
    fun aMessageOpenedFromASearchHitStaysInViewOnceLetGo() = runBlocking {
        val a = chat("Ann Able", ann); chat("Ben Best", ben)
        val toBen = ChatConvKey.dm(ben)
        assertTrue(a.send("The first plan", toBen))
        // Thirty later messages push the first one far above the newest.
        for (i in 1..30) assertTrue(a.send("Later note $i", toBen))
        // As a search hit opens it.
        a.focusMessage = a.messages(toBen).first().id
        val s = show(a) { ChatConversationScreen(toBen, null) {} }
        // The test waits for focusMessage to be cleared, then checks that the view stayed on the
        // first message and did not scroll to the newest.
        until { a.focusMessage == null }
        assertTrue(s.texts().toString(), s.shows("The first plan") && !s.shows("Later note 30"))
    }

    @Test
    fun theNewChatScreenStartsADm() = runBlocking {
        val a = chat("Ann Able", ann); chat("Ben Best", ben)
        val s = show(a) { ChatListScreen() }
        s.click("New"); s.click("New chat")
        until { s.shows("Ben Best") }
        s.click("Ben Best")
        s.type("Type a message", "Hello Ben")
        s.click("Send")
        until { a.messages(ChatConvKey.dm(ben)).singleOrNull()?.let { it.text == "Hello Ben" && !it.pending && !it.failed } == true }
        // The path must hold only the conversation route, with no entry left for the new-chat
        // screen.
        assertEquals(listOf<ChatRoute>(ChatRoute.Conversation(ChatConvKey.dm(ben))), a.path)
    }

    @Test
    fun aChannelShowsItsEncryptionAndRetentionAndTakesAnApp() = runBlocking {
        // Registers an app with a 30-day channel retention on the relay's single E2EERelay part;
        // single() fails unless there is exactly one such part.
        relay.parts.filterIsInstance<E2EERelay>().single().app("standup", "Standup notes", retention = mapOf("channel" to 30L))
        val a = chat("Ann Able", ann); chat("Ben Best", ben)
        val key = a.createChannel("plans", "", true, listOf(ben))
        val s = show(a) { ChatListScreen() }
        until { s.shows("plans") }
        s.click("plans")
        // The 30 in the retention map is the number expected in the retention line.
        until { s.shows("End-to-end encrypted") && s.shows("Example Org deletes messages after 30 days.") }
        // Reuses the same Screen, now showing the channel's info screen.
        val info = show(a) { ChatInfoScreen(key) {} }
        info.click("Add an app")
        until { info.shows("Standup (Example Org app)") }
        info.click("Standup (Example Org app)"); info.click("Add Standup")
        val app = "standup@apps.example.org"
        until { a.readers(key).any { it.principal == app } }
        // Removal goes through the store, not the screen, and the test then waits for the app to
        // leave the readers.
        a.removeApp(a.readers(key).single { it.principal == app }, key)
        until { a.readers(key).none { it.principal == app } }
    }

    @Test
    fun theMoreScreensOpenWithTheirItems() = runBlocking {
        // Ben is made first, so Ann's store is the last attached, which the docs check below
        // relies on.
        val b = chat("Ben Best", ben); val a = chat("Ann Able", ann)
        val toBen = ChatConvKey.dm(ben)
        assertTrue(a.send("Lunch at noon?", toBen))
        a.toggleSaved(a.messages(toBen).single(), toBen)
        assertTrue(a.schedule("Standup in 5", toBen, null, emptyList(), Instant.now().plusSeconds(600)))
        val start = Instant.now().plusSeconds(60)
        a.schedule("Planning", start, start.plusSeconds(1800), listOf(ben), emptyList(), "", "none", false)
        // Waits until Ben's activity has the invitation before the activity screen is checked.
        until { b.activity.isNotEmpty() }
        // Each entry pairs a store with the text to wait for and the screen to show; the loop
        // renders them one after another on the same activity.
        val checks = listOf<Pair<ChatStore, Pair<String, @Composable () -> Unit>>>(
            a to ("Lunch at noon?" to { ChatSavedScreen {} }),
            a to ("Standup in 5" to { ChatScheduledListScreen(null) {} }),
            a to ("Planning" to { ChatCalendarScreen() }),
            b to ("Ann Able invited you to Planning" to { ChatActivityScreen() }),
        )
        for ((store, check) in checks) {
            val s = show(store, check.second)
            until { s.shows(check.first) }
        }
        // A canvas Ben started in the DM; Ann's store is the last attached, the one docs work with.
        val (client, session) = b.relay()
        // Posts a doc straight to the relay under Ben's session, in the DM scope with Ann,
        // skipping the screens.
        client.post("/v1/docs/post", mapOf("session" to session, "scope" to "dm", "with" to ann, "doc" to "ab".repeat(16), "id" to "d1", "kind" to "doc", "body" to mapOf("u" to "")))
        // The canvas list for the DM must show the posted item and not its empty-list text.
        val s = show(a) { ChatDocsListScreen(toBen, ChatDocKind.canvas) {} }
        until { s.shows("Untitled") }
        assertTrue(s.texts().toString(), !s.shows("No canvases"))
    }

    @Test
    fun aScheduledMeetingIsJoinedFromItsLink() = runBlocking {
        val a = chat("Ann Able", ann); val b = chat("Ben Best", ben)
        val now = Instant.now()
        // The meeting started a minute ago and runs for thirty minutes.
        val m = a.schedule("Planning", now.minusSeconds(60), now.plusSeconds(1800), listOf(ben), emptyList(), "", "none", false)
        // Ben taps the invitation's link: the app keeps it and shows its sheet, as AppTabs does.
        assertTrue(b.openURL(a.invitation(m)))
        val link = b.pendingMeetingLink!!
        // The engine and the chat's call hooks are the process's: the app's model has them back at the end.
        val app = CallEngine.shared.model
        registerChatHooks(b.model!!)
        CallEngine.shared.context = ctx; CallEngine.shared.model = b.model
        // Dismissing the sheet clears the pending link.
        val s = show(b) { ChatMeetingLinkSheet(link) { b.setPendingMeetingLink(null) } }
        until { s.shows("Meeting ID: ${m.room}") }
        s.click("Join with audio only")
        try {
            // The finally block leaves the call and restores the engine's model and the hooks,
            // even when until fails.
            until { CallEngine.shared.room.value == m.room && CallEngine.shared.link.value == "connected" }
        } finally { CallEngine.shared.leave(); CallEngine.shared.model = app; registerChatHooks(AppCore.shared.model) }
    }
}
