/*
 * Exercises ChatStore end to end between people on separate phones sharing one StandInRelay. Each
 * test makes one to three stores with chat, acts through one store and uses until to poll until
 * another store reflects the change. Some tests set up relay parts first, such as sealed DMs,
 * custom emoji or retention, so that the stores see them when they sync. Time-driven work is run
 * by calling runLater with a chosen instant instead of waiting. tearDown cancels each store's
 * scope, clears its state, stops its model, drops AppCore's store and then closes the relay.
 */
package com.selbelor.meet.chat

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import com.selbelor.meet.AppCore
import com.selbelor.meet.chate2ee.ChatE2EEMark
import com.selbelor.meet.core.ChatActivity
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.core.StandInPhone
import com.selbelor.meet.core.StandInPhone.until
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import javax.imageio.ImageIO
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.relay.ChatRelay
import stubs.relay.E2EERelay
import stubs.relay.StandInRelay

/** Chat between two people against the relay stand-in (stubs/relay), each with a [ChatStore] and e2ee service on a
 *  phone of their own. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatStoreTest {
    /**
     * Shared by every store in a test and closed last in tearDown.
     */
    private val relay = StandInRelay()
    private val ctx = RuntimeEnvironment.getApplication()
    private val stores = ArrayList<ChatStore>()
    private val kim = "kim@example.org"
    private val lee = "lee@example.org"
    /**
     * The same DM seen from each side: Kim's store uses toLee, and Lee's store uses toKim.
     */
    private val toLee = ChatConvKey.dm(lee)
    private val toKim = ChatConvKey.dm(kim)

    @Before
    fun setUp() {
        StandInPhone.install(ctx); ChatDataInit.install(ctx)
        // The chat store schedules its later-messages work, as the app's WorkManager set-up allows.
        if (!WorkManager.isInitialized()) WorkManager.initialize(ctx, Configuration.Builder().build())
    }

    @After
    fun tearDown() {
        // Cancelling the scope first keeps the store's coroutines from running on after its state
        // is cleared.
        stores.forEach { it.scope.cancel(); it.clearAccountState(); it.model?.stopTrying() }
        AppCore.shared.chatStore = null
        relay.close()
    }

    /** [name] signed in, with a chat store attached and synced (its chat key published). */
    private fun chat(name: String, email: String): ChatStore =
        StandInPhone.chat(StandInPhone.signedIn(relay, name, email)).also { stores += it }

    @Test
    fun aDmIsReceivedCountedReadSeenAndFound() = runBlocking {
        val a = chat("Kim Kerr", kim); val b = chat("Lee Lane", lee)
        assertTrue(a.send("Lunch at noon?", toLee))
        until { b.messages(toKim).singleOrNull()?.text == "Lunch at noon?" }
        // dmUnread is keyed by the sender's address and is 1 after a single message.
        assertEquals(1, b.dmUnread[kim])
        b.markRead(toKim)
        assertEquals(0, b.dmUnread[kim])
        val sent = a.messages(toLee).single()
        // Kim's store learns that Lee has seen the message once markRead reaches it.
        until { a.seenMessageID(toLee) == sent.id }
        // Emptying Lee's DMs before loadHistory shows that the message comes back from the relay
        // and not from memory.
        b.dms = emptyMap()
        b.loadHistory(toKim)
        assertEquals(listOf(sent.id), b.messages(toKim).map { it.id })
        // search gives the conversation key and message id of each hit.
        assertEquals(listOf(toKim to sent.id), b.search("noon").map { it.key to it.id })
    }

    @Test
    fun aDmIsEditedReactedToPinnedAndDeletedOnlyByItsSender() = runBlocking {
        val a = chat("Kim Kerr", kim); val b = chat("Lee Lane", lee)
        assertTrue(a.send("Lunch at noon?", toLee))
        until { b.messages(toKim).isNotEmpty() }
        val m = a.messages(toLee).single()
        assertTrue(a.edit(m, toLee, "Lunch at one?"))
        until { b.messages(toKim).single().text == "Lunch at one?" }
        // An edit by anyone other than the sender returns false and leaves the reason in note.
        assertFalse(b.edit(b.messages(toKim).single(), toKim, "Lunch at two?"))
        assertEquals("Only the sender can edit this message.", b.note)
        b.toggleReaction(b.messages(toKim).single(), toKim, "👍")
        // reactions maps each emoji to the addresses of those who reacted.
        until { a.messages(toLee).single().reactions["👍"] == listOf(lee) }
        // The reaction is the first entry in Kim's activity.
        assertEquals(ChatActivity.Kind.reaction, a.activity.first().kind)
        a.pin(a.messages(toLee).single(), toLee, true)
        until { b.pins[toKim.id]?.singleOrNull()?.id == m.id }
        a.delete(a.messages(toLee).single(), toLee)
        // A deleted message stays in the list, marked isDeleted, rather than being removed.
        until { b.messages(toKim).single().isDeleted }
    }

    @Test
    fun aSealedChannelPostReachesItsMembers() = runBlocking {
        val a = chat("Kim Kerr", kim); val b = chat("Lee Lane", lee)
        // createChannel returns the channel's key; its target is the id Lee's channels map is
        // keyed by.
        val key = a.createChannel("plans", "", false, listOf(lee))
        until { key.target in b.channels }
        val sent = a.send("Kickoff Monday", key)
        // a.note is the failure message, so a failed send shows the store's reason.
        assertTrue(a.note, sent)
        until { b.messages(key).singleOrNull()?.text == "Kickoff Monday" }
        assertEquals(ChatE2EEMark.verified, b.messages(key).single().e2ee)
        // A single post leaves Lee's unread count for the channel at 1, held as a Long.
        assertEquals(1L, b.channels[key.target]?.unread)
        // A sealed edit reaches the other side as an event shell, folded in by applyRemoteEvent.
        assertTrue(a.edit(a.messages(key).single(), key, "Kickoff Tuesday"))
        until { b.messages(key).single().text == "Kickoff Tuesday" }
    }

    @Test
    fun aSealedDmArrivingLiveOpensWithoutARefresh() = runBlocking {
        // Turned on before any store exists, so both phones sync against a relay that seals DMs.
        relay.parts.filterIsInstance<ChatRelay>().single().sealedDMs = true
        val a = chat("Kim Kerr", kim); val b = chat("Lee Lane", lee)
        // A DM goes sealed once the relay lists it as encrypted, from the sender's next sync.
        assertTrue(a.send("Hello", toLee))
        // This refresh is the sender's next sync, after which the second send goes sealed.
        a.refresh()
        assertTrue(a.note, a.send("Lunch at noon?", toLee))
        until { b.messages(toKim).lastOrNull()?.text == "Lunch at noon?" }
        assertEquals(ChatE2EEMark.verified, b.messages(toKim).last().e2ee)
    }

    @Test
    fun aChannelAndAGroupMadeInTheAppCarrySealedPostsBothWaysAndPins() = runBlocking {
        val a = chat("Kim Kerr", kim); val b = chat("Lee Lane", lee); chat("Max Moor", "max@example.org")
        // A public channel from the new-channel sheet has its maker alone until others join; a group from New chat.
        val channel = a.createChannel("plans", "", false, emptyList())
        val group = a.conversation(listOf(lee, "max@example.org"), "")
        // loadChannels fills browse, where a public channel Lee is not in can be found and joined.
        b.loadChannels()
        assertTrue(channel.target in b.browse.map { it.id })
        b.joinChannel(channel.target)
        // Kim hears of the join (the channel event) before posting.
        until { group.target in b.channels && a.channels[channel.target]?.members?.size == 2 }
        // Both conversations carry a verified post each way, waiting for each side in turn.
        for (key in listOf(channel, group)) {
            assertTrue(a.note, a.send("From Kim", key))
            until { b.messages(key).any { it.text == "From Kim" && it.e2ee == ChatE2EEMark.verified } }
            assertTrue(b.note, b.send("From Lee", key))
            until { a.messages(key).any { it.text == "From Lee" && it.e2ee == ChatE2EEMark.verified } }
        }
        a.pin(a.messages(group).first { it.text == "From Kim" }, group, true)
        // Pins are keyed by the conversation's id.
        until { b.pins[group.id]?.singleOrNull()?.text == "From Kim" }
    }

    @Test
    fun aHistoryReloadKeepsAThreadsRepliesAlsoInTheChannelAndNotSentYet() = runBlocking {
        val a = chat("Kim Kerr", kim); chat("Lee Lane", lee)
        assertTrue(a.send("Plans?", toLee))
        val root = a.messages(toLee).single().id
        assertTrue(a.send("Monday", toLee, thread = root))
        assertTrue(a.send("Tuesday", toLee, thread = root, alsoChannel = true))
        // P1 is inserted only locally and never sent, so only the store can keep it through the
        // reload.
        a.insert(ChatMessage.pending("P1", kim, "Kim Kerr", "Wednesday", null, root), toLee)
        a.loadHistory(toLee)
        assertEquals(listOf("Plans?", "Monday", "Tuesday", "Wednesday"), a.threadMessages(toLee, root).map { it.text })
    }

    @Test
    fun aSendToAnUnknownConversationFails() = runBlocking {
        val a = chat("Kim Kerr", kim)
        val key = ChatConvKey.channel("c-0000000000000000")
        assertFalse(a.send("Anyone?", key))
        assertEquals("No such channel.", a.note)
        assertTrue(a.messages(key).single().failed)
    }

    @Test
    fun aScheduledMessageGoesAtItsTimeAndASavedOneIsRemindedOf() = runBlocking {
        val a = chat("Kim Kerr", kim); val b = chat("Lee Lane", lee)
        // Due 120 seconds from now, so the run at +60 leaves it queued and the run at +130 sends
        // it.
        assertTrue(a.schedule("Standup in 5", toLee, null, emptyList(), Instant.now().plusSeconds(120)))
        a.runLater(Instant.now().plusSeconds(60))
        assertEquals(1, a.scheduled.size)
        a.runLater(Instant.now().plusSeconds(130))
        assertTrue(a.scheduled.isEmpty())
        until { b.messages(toKim).singleOrNull()?.text == "Standup in 5" }

        val m = b.messages(toKim).single()
        b.toggleSaved(m, toKim)
        assertTrue(b.isSaved(m, toKim))
        // The reminder falls at +300 seconds, so running later work at +310 fires it.
        assertTrue(b.remind(m, toKim, Instant.now().plusSeconds(300)))
        b.runLater(Instant.now().plusSeconds(310))
        assertTrue(b.reminders.single().fired)
        // The fired reminder becomes the first activity entry and points at the saved message.
        assertEquals(ChatActivity.Kind.reminder to m.id, b.activity.first().let { it.kind to it.message })

        // Signing out forgets the account's chat state.
        b.clearAccountState()
        // Saved messages, reminders, activity and messages are all gone after clearAccountState.
        assertTrue(b.saved.isEmpty() && b.reminders.isEmpty() && b.activity.isEmpty() && b.messages(toKim).isEmpty())
    }

    @Test
    fun aMeetingIsScheduledAnsweredAndCanceled() = runBlocking {
        val a = chat("Kim Kerr", kim); val b = chat("Lee Lane", lee)
        val start = Instant.now().plusSeconds(3600)
        val made = a.schedule("Planning", start, start.plusSeconds(1800), listOf(lee), emptyList(), "", "none", false)
        until { b.meetings.any { it.meetingID == made.meetingID } }
        assertEquals("Kim Kerr invited you to Planning", b.activity.first().title)
        b.rsvp(b.meetings.single(), "accept")
        until { a.meetings.singleOrNull()?.response(lee) == "accept" }
        assertEquals("Lee Lane accepted Planning", a.activity.first().title)
        a.cancelMeeting(a.meetings.single())
        // Cancelling sets canceled on Lee's copy rather than removing it.
        until { b.meetings.singleOrNull()?.canceled != null }
        assertEquals("Kim Kerr canceled Planning", b.activity.first().title)
    }

    @Test
    fun aFileIsUploadedInChunksAndDownloaded() = runBlocking {
        val a = chat("Kim Kerr", kim); val b = chat("Lee Lane", lee)
        // The bytes vary by position, so assertArrayEquals checks the downloaded contents and not
        // only the length.
        val bytes = ByteArray(1_500_000) { (it % 251).toByte() }
        a.upload(bytes, "scan.bin", toLee)
        // Waits until no upload is still without an error; the next line then requires the list to
        // be empty, so any upload left with an error fails the test.
        until { a.uploads.none { it.error.isEmpty() } }
        assertEquals(emptyList<ChatUpload>(), a.uploads)
        until { b.messages(toKim).singleOrNull()?.files?.size == 1 }
        assertArrayEquals(bytes, b.download(b.messages(toKim).single().files.single()).readBytes())
    }

    @Test
    fun theOrganizationsCustomEmojiAreLoadedAndDrawn() = runBlocking {
        // A 32 by 32 PNG written by ImageIO, added to the relay before Kim signs in so the emoji
        // is known after the first sync.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        relay.parts.filterIsInstance<ChatRelay>().single().addEmoji("party", png, "admin@example.org")
        val a = chat("Kim Kerr", kim)
        assertEquals(setOf("party"), a.knownEmoji)
        // This first call may give no image yet; the until below lets the image arrive on a later
        // call.
        a.emojiImage("party", 24.0)
        until { a.emojiImage("party", 24.0) != null }
    }

    @Test
    fun mutingIsKeptInPrefsOverAChangeFromAnotherDevice() = runBlocking {
        val a = chat("Kim Kerr", kim)
        // Another phone of Kim's changes the prefs first, so this one's change meets a 409 and is made again.
        val (client, session) = a.relay()
        // Sets the prefs to rev 0 with channel_default "mentions" from another session, so Kim's
        // toggle meets a conflict and is made again, ending at rev 2.
        client.post("/v1/prefs", mapOf("session" to session, "rev" to 0, "channel_default" to "mentions"))
        a.toggleOff(toLee)
        until { a.prefs.rev == 2 }
        // Blanking the local prefs before loadPrefs proves that both changes were kept on the
        // relay.
        a.prefs = ChatPrefs()
        a.loadPrefs()
        assertEquals(ChatNotifyLevel.off, a.level(toLee))
        assertEquals(ChatNotifyLevel.mentions, a.prefs.channelDefault)
    }

    @Test
    fun aDmPastTheOrganizationsRetentionIsNotServedAgain() = runBlocking {
        val e2ee = relay.parts.filterIsInstance<E2EERelay>().single()
        e2ee.orgPolicy(retention = mapOf("dm" to 1L))
        val a = chat("Kim Kerr", kim); val b = chat("Lee Lane", lee)
        assertTrue(a.send("Lunch at noon?", toLee))
        until { b.messages(toKim).isNotEmpty() }
        // Two days on, the relay applies the organization's one-day retention of DMs to what it serves.
        e2ee.later = 2 * 86_400_000L
        b.loadHistory(toKim)
        assertTrue(b.messages(toKim).isEmpty())
    }
}
