/*
 * Exercises end-to-end chat between simulated phones. Each phone is a MeetModel signed in to one
 * StandInRelay and carries its own ChatE2EEService. The tests cover a DM that seals and opens
 * verified, a tampered envelope, a channel member log being replayed, history moving to a second
 * device, a revoked key, and document edits counted apart from posts. phone() runs attach, the
 * own-revocation check and ensureBundle in that order before a test seals or opens anything.
 * open() fetches wraps on each call before opening. tearDown stops every model collected in models
 * and then closes the relay.
 */
package com.selbelor.meet.chate2ee

import android.app.Application
import com.selbelor.meet.call.E2EECRLStore
import com.selbelor.meet.core.ChatChannel
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.StandInPhone
import com.selbelor.meet.core.StandInPhone.until
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.relay.E2EERelay
import stubs.relay.StandInRelay

/** End-to-end encrypted chat between people's phones, each with a service of its own, against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatE2EETest {
    private val relay = StandInRelay()
    private val e2ee = relay.parts.filterIsInstance<E2EERelay>().single()
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Every model made by phone() is kept here so tearDown can stop its retries before the relay
     * closes.
     */
    private val models = ArrayList<MeetModel>()
    private val ann = "ann@example.org"
    private val ben = "ben@example.org"

    @Before
    fun setUp() { StandInPhone.install(ctx) }

    @After
    fun tearDown() { models.forEach { it.stopTrying() }; relay.close() }

    /** A phone of [email] signed in and online, its chat service attached and its key published. */
    private fun phone(name: String, email: String, label: String): ChatE2EEService = runBlocking {
        val model = StandInPhone.signedIn(relay, name, email, label).also { models += it }
        val s = StandInPhone.e2ee()
        s.attach(model)
        // The own-revocation check runs before the bundle is ensured; the revocation test runs it
        // again after replacing the shared CRL store.
        s.checkOwnRevocation()
        s.ensureBundle()
        s
    }

    /**
     * A chat payload with the text under "t" and an empty array under "m"; tests read opened
     * payloads back through "t".
     */
    private fun text(t: String) = CJSON.obj("t" to CJSON.str(t), "m" to CJSON.array(emptyList()))

    /** [to] opens [sealed] from [from] in [key]. */
    private fun open(to: ChatE2EEService, key: ChatConvKey, from: String, sealed: ChatE2EEService.Sealed,
                     enc: Map<String, Any?> = sealed.enc) = runBlocking {
        // Wraps are fetched on every open, so wraps posted after the message was sealed, as in the
        // history test, are in hand before opening.
        to.fetchWraps()
        // The envelope comes from enc rather than sealed.enc, so a test can open an altered
        // envelope under the original message id; the receive time is stamped as now.
        to.open(mapOf("id" to sealed.mid, "from" to from, "enc" to enc, "rts" to System.currentTimeMillis()),
            key, from, sealed.mid, true, "", "", false)
    }

    @Test
    fun aSealedDMOpensVerifiedAndSafetyCodesAgree() = runBlocking {
        val a = phone("Ann Able", ann, "Ann's phone")
        val b = phone("Ben Best", ben, "Ben's phone")
        // Both phones load the same bundles so each computes the safety code over the same
        // verified bundle; the two codes must match and be non-empty.
        a.loadBundles(listOf(ben)); b.loadBundles(listOf(ben))
        assertEquals(1, a.verifiedBundles(ben).size)
        assertEquals(b.safetyCode(b.verifiedBundles(ben).single()), a.safetyCode(a.verifiedBundles(ben).single()))
        assertTrue(a.safetyCode(a.verifiedBundles(ben).single()).isNotEmpty())

        val sealed = a.seal(ChatKind.post, text("hello Ben"), ChatConvKey.dm(ben), null)
        // The receiver opens under the DM key that names the sender, the mirror of the key the
        // message was sealed under.
        val opened = open(b, ChatConvKey.dm(ann), ann, sealed)
        assertEquals(ChatE2EEMark.verified, opened.mark)
        assertEquals("hello Ben", opened.payload?.get("t")?.text)
    }

    @Test
    fun aTamperedEnvelopeIsRefused() = runBlocking {
        val a = phone("Ann Able", ann, "Ann's phone")
        val b = phone("Ben Best", ben, "Ben's phone")
        val sealed = a.seal(ChatKind.post, text("hello Ben"), ChatConvKey.dm(ben), null)
        // Decodes the "x" field, flips the lowest bit of its first byte and re-encodes it, leaving
        // every other envelope field as sealed.
        val x = ChatE2EE.unb64(sealed.enc["x"] as String)!!.also { it[0] = (it[0].toInt() xor 1).toByte() }
        val bad = sealed.enc + ("x" to ChatE2EE.b64(x))
        val opened = open(b, ChatConvKey.dm(ann), ann, sealed, bad)
        // A one-bit change must yield no payload and any mark other than verified.
        assertNotEquals(ChatE2EEMark.verified, opened.mark)
        assertEquals(null, opened.payload)
    }

    @Test
    fun aChannelsMemberLogIsReplayed() = runBlocking {
        val a = phone("Ann Able", ann, "Ann's phone")
        val b = phone("Ben Best", ben, "Ben's phone")
        // Creates a member-log entry for channel c1 listing the other member, then posts it to the
        // relay's log under the channel's cid using the first model's client and session.
        val entry = a.createEntry("c1", "group", listOf(ben), bridgeable = false)
        models[0].client!!.post("/v1/chat/log", mapOf("session" to models[0].session, "cid" to ChatE2EE.channelCid("c1"), "entry" to entry))
        val channel = ChatChannel("c1", "group", "Plans", "", ann, listOf(ann, ben), 0.0, null, 0.0, 0, 0,
            emptyList(), true, false, emptyList(), null)
        // prepare replays the posted log: both members appear, and after one entry the head sits
        // at sequence 1.
        val state = b.prepare(channel)!!
        assertEquals(setOf(ann, ben), state.members)
        assertEquals(1L, state.head.seq)
    }

    @Test
    fun historyIsSharedToASecondDeviceOfTheSamePerson() = runBlocking {
        val a = phone("Ann Able", ann, "Ann's phone")
        phone("Ben Best", ben, "Ben's phone")
        // The tablet signs in only after this message is sealed, so opening it there depends on
        // the history share approved below.
        val sealed = a.seal(ChatKind.post, text("for later"), ChatConvKey.dm(ben), null)
        val a2 = phone("Ann Able", ann, "Ann's tablet")
        a.historyShare = true
        // A forced reload of the person's own bundles makes the newly added tablet known, and it
        // becomes the single restore target.
        a.loadBundles(listOf(ann), force = true)
        val tablet = a.restoreTargets().single()
        // Approves sharing only this DM's conversation id with the tablet.
        a.approveShare(tablet, setOf(ChatE2EE.dmCid(ann, ben)))
        val opened = open(a2, ChatConvKey.dm(ben), ann, sealed)
        assertEquals(ChatE2EEMark.verified, opened.mark)
        assertEquals("for later", opened.payload?.get("t")?.text)
    }

    @Test
    fun aRevokedDeviceIsRefused() = runBlocking {
        val a = phone("Ann Able", ann, "Ann's phone")
        val b = phone("Ben Best", ben, "Ben's phone")
        a.loadBundles(listOf(ben))
        assertEquals(1, a.verifiedBundles(ben).size)
        val sealed = b.seal(ChatKind.post, text("still me"), ChatConvKey.dm(ann), null)
        Thread.sleep(1000) // revoked in a later second than Ben's key was published
        e2ee.revoke(ben, relay.devicesOf(ben).single())
        // Replaces the shared CRL store with a new one before the own-revocation check and the
        // forced reload.
        E2EECRLStore.shared = E2EECRLStore()
        a.checkOwnRevocation()
        a.loadBundles(listOf(ben), force = true)
        assertTrue(a.verifiedBundles(ben).isEmpty())
        // A message sealed before the revocation still does not open as verified.
        assertNotEquals(ChatE2EEMark.verified, open(a, ChatConvKey.dm(ben), ben, sealed).mark)
    }

    @Test
    fun docRowsAfterAPostCountNothingMissing() = runBlocking {
        val a = phone("Ann Able", ann, "Ann's phone")
        val b = phone("Ben Best", ben, "Ben's phone")
        // One post, then three canvas edits, all delivered: the edits are counted apart from posts.
        val post = a.seal(ChatKind.post, text("see the canvas"), ChatConvKey.dm(ben), null)
        val edit = CJSON.obj("u" to CJSON.str(ChatE2EE.b64(byteArrayOf(1))), "g" to CJSON.int(1))
        // Each edit is sealed as a doc under a document id of "doc:" followed by 32 ones.
        val edits = (1..3).map { a.seal(ChatKind.doc, edit, ChatConvKey.dm(ben), null, "doc:" + "1".repeat(32)) }
        assertEquals(ChatE2EEMark.verified, open(b, ChatConvKey.dm(ann), ann, post).mark)
        val opened = edits.map {
            b.openDocument(mapOf("id" to it.mid, "from" to ann, "enc" to it.enc, "ts" to System.currentTimeMillis()), ChatConvKey.dm(ann))
        }
        // Each edit opens verified with missingBefore 0 even though a post came first, because
        // posts are not counted as missing doc rows.
        assertEquals(List(3) { ChatE2EEMark.verified to 0 }, opened.map { it.mark to it.missingBefore })
    }
}
