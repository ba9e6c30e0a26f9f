package com.selbelor.meet.docs

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import com.selbelor.meet.chat.ChatDataInit
import com.selbelor.meet.chat.ChatDocRowKey
import com.selbelor.meet.chat.ChatDocsChat
import com.selbelor.meet.chat.ChatDocsStore
import com.selbelor.meet.chat.ChatHooks
import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.DocsInit
import com.selbelor.meet.chat.YDoc
import com.selbelor.meet.chat.YUpdate
import com.selbelor.meet.chat.YjsError
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.StandInPhone
import com.selbelor.meet.core.StandInPhone.until
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.relay.StandInRelay

/** A chat doc between two people on phones of their own, against the relay stand-in. With no
 *  editor bundle in the build the page is played by [Page], speaking the bridge's messages. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DocsTest {
    private val relay = StandInRelay()
    private val ctx = RuntimeEnvironment.getApplication()
    private val models = ArrayList<MeetModel>()

    @Before
    fun setUp() {
        StandInPhone.install(ctx)
        ChatDataInit.install(ctx)
        DocsInit.install(ctx)
        // The chat store schedules its later-messages work, as the app's WorkManager set-up allows.
        if (!WorkManager.isInitialized()) WorkManager.initialize(ctx, Configuration.Builder().build())
    }

    @After
    fun tearDown() {
        models.forEach { it.stopTrying() }
        relay.close()
        DocsInit.install(ctx)   // the app's own chat provider and event hook again
    }

    private class Device(val model: MeetModel, val chat: ChatStore)

    private fun signedIn(name: String, email: String): Device {
        val model = StandInPhone.signedIn(relay, name, email).also { models += it }
        return Device(model, StandInPhone.chat(model))
    }

    /** Makes [d] the phone the docs code speaks for. */
    private fun use(d: Device) {
        DocsChat.provider = { ChatDocsChat(d.chat) }
    }

    /** The editor page: keeps what the session sends it. */
    private class Page : DocsPageLink {
        val got = ArrayList<Map<String, Any?>>()
        override fun deliver(message: Map<String, Any?>) { got += message }
        fun last(t: String) = got.lastOrNull { it["t"] == t }
    }

    private fun b64(b: ByteArray) = ChatE2EE.b64(b)
    private fun uint(o: ByteArrayOutputStream, v: Long) {
        var x = v
        while (x >= 0x80) { o.write(((x and 0x7F) or 0x80).toInt()); x = x shr 7 }
        o.write(x.toInt())
    }
    private fun str(o: ByteArrayOutputStream, s: String) = s.toByteArray().let { uint(o, it.size.toLong()); o.write(it) }

    /** A Yjs update by [client] setting meta.type and meta.title, as the editor page makes one. */
    private fun update(client: Long, type: String, title: String, clock: Long = 0): ByteArray = ByteArrayOutputStream().also { o ->
        uint(o, 1); uint(o, 2); uint(o, client); uint(o, clock)
        for ((k, v) in listOf("type" to type, "title" to title)) {
            o.write(0x28); uint(o, 1); str(o, "meta"); str(o, k)
            uint(o, 1); o.write(119); str(o, v)
        }
        uint(o, 0)
    }.toByteArray()

    private fun sv(client: Long, clock: Long) = ByteArrayOutputStream().also { uint(it, 1); uint(it, client); uint(it, clock) }.toByteArray()

    @Test
    fun aDocMadeHereIsPostedListedVerifiedThereAndDeleted() = runBlocking {
        val ann = signedIn("Ann Able", "ann@example.org")
        val ben = signedIn("Ben Best", "ben@example.org")
        val reached = ArrayList<Map<String, Any?>>()
        ChatHooks.docsEvent = { e -> reached += e; ChatDocsStore.shared.handleEvent(e) }

        // Ann makes a canvas in her DM with Ben, as ChatDocsStore.newDocument and makeSession do.
        use(ann)
        val toBen = ChatConvKey.dm("ben@example.org")
        val chat = DocsChat.current!!
        val doc = ChatE2EE.hex(ChatE2EE.randomBytes(16))
        DocsJournalStore.shared.update(doc) { it.g = 1; it.newType = "canvas"; it.kind = "canvas"; it.sent = 199 }
        val session = DocsEditSession(chat.cid(toBen)!!, doc, chat.myDevice, "canvas", DocsJournalStore.shared,
            DocsRelaySender(toBen, doc), DocsOpenContext())
        val page = Page()
        session.attach(page)
        val bridge = DocsBridge(session)
        val say = { m: Map<String, Any?> -> var r: Map<String, Any?>? = null; bridge.didReceive(m, true, DocsWebFiles.origin) { r = it }; r!! }
        say(mapOf("t" to "ready"))
        val v = page.last("open")!!["v"]
        assertEquals(true, page.last("open")!!["fresh"])
        val u = update(session.client, "canvas", "Plan")
        assertEquals(true, say(mapOf("t" to "change", "v" to v, "u" to b64(u)))["ok"])
        until { page.last("batchReq") != null }
        say(mapOf("t" to "batch", "v" to v, "batch" to page.last("batchReq")!!["batch"], "u" to b64(u)))
        // The 200th batch sent asks the page for a snapshot, which goes to the relay.
        until { page.last("snapReq") != null }
        assertEquals(200L, session.journal.sent)
        say(mapOf("t" to "snapshot", "v" to v, "u" to b64(u), "sv" to b64(sv(session.client, 2))))
        say(mapOf("t" to "aware", "v" to v, "a" to b64(byteArrayOf(1, 2)), "h" to b64(byteArrayOf(3))))

        // Ben's phone lists it and loads it back verified, snapshot checked against the edit.
        until { reached.any { it["type"] == "doc_aware" } && reached.count { it["type"] == "doc_update" } == 2 }
        val aware = reached.first { it["type"] == "doc_aware" }
        assertEquals("ann@example.org AQI=", "${aware["from"]} ${(aware["body"] as Map<*, *>)["a"]}")
        use(ben)
        val toAnn = ChatConvKey.dm("ann@example.org")
        val benDocs = ChatDocsStore.shared
        benDocs.loadList(toAnn)
        assertEquals(listOf(doc to "ann@example.org"), benDocs.summaries.value[toAnn.id]!!.map { it.doc to it.by })
        val build = benDocs.docs.value[doc]!!.build
        assertEquals("canvas Plan", "${build.content.type} ${build.content.title}")
        assertEquals(emptyList<String>(), build.notices)
        assertEquals(1, build.checks.size)

        // Ann deletes it; Ben's phone forgets it.
        use(ann)
        assertTrue(ChatDocsStore().delete(toBen, doc))
        until { benDocs.docs.value[doc] == null }
        assertTrue(benDocs.summaries.value[toAnn.id]!!.isEmpty())
    }

    @Test
    fun aTombstoneRangeOverEditsAlreadyInLetsTheLaterEditsIn() {
        val doc = YDoc()
        doc.apply(YUpdate.decode(update(7, "canvas", "Plan")))
        // A peer's compacted copy: those two edits and two more, all deleted, as one tombstone range.
        doc.apply(YUpdate.decode(byteArrayOf(1, 1, 7, 0, 0, 4, 0)))
        doc.apply(YUpdate.decode(update(7, "canvas", "Plan B", clock = 4)))
        assertFalse(doc.hasPending)
        assertEquals(6L, doc.stateVector[7L])
    }

    @Test
    fun deletedRangesThatTogetherPassTheCapAreRefused() {
        // Two structs of deleted text, each under the per-struct cap of 1,048,576 and together over it.
        val bytes = ByteArrayOutputStream().also { o ->
            uint(o, 1); uint(o, 2); uint(o, 7); uint(o, 0)
            repeat(2) { o.write(1); uint(o, 1); str(o, "t"); uint(o, 600_000) }
            uint(o, 0)
        }.toByteArray()
        assertThrows(YjsError::class.java) { YUpdate.decode(bytes) }
    }

    @Test
    fun theEditorHostWithoutItsBundleReportsItStopped() {
        val session = DocsEditSession("dm:00", "0".repeat(32), "0011223344556677", "canvas", DocsJournalStore.shared,
            DocsRelaySender(ChatConvKey.dm("ben@example.org"), "0".repeat(32)), DocsOpenContext())
        DocsWebHost(session, isList = false).view(ctx)
        assertTrue(session.stopped.value)
        assertEquals("The canvas editor stopped. Close and open the canvas again.", session.statusText)
    }

    @Test
    fun aMembershipRefusalWithAFullPhoneIsPostedOnce() = runBlocking {
        val dir = File(ctx.cacheDir, "full").apply { deleteRecursively(); mkdirs() }
        val store = DocsJournalStore(File(dir, "journal"), ByteArray(32))
        val doc = "1".repeat(32)
        store.update(doc) { it.batches.add(DocsBatchRecord(1, 1, 1, 1, DocsBatchRecord.State.posted, byteArrayOf(1), byteArrayOf(2))) }
        var posts = 0
        val poster = object : DocsPosting {
            override suspend fun prepare(merged: ByteArray, g: Long, newType: String?) = merged
            // A second post means the refusal loops; the third gets a temporary failure, so a looping pump still ends.
            override suspend fun send(body: ByteArray) =
                if (++posts < 3) DocsPostOutcome.Membership("You are no longer in this conversation.") else DocsPostOutcome.Temporary("")
            override suspend fun postAware(a: ByteArray, h: ByteArray, n: Long) {}
            override suspend fun postSnapshot(u: ByteArray, sv: ByteArray, upto: List<ChatDocRowKey>) {}
            override fun classify(error: Throwable) = DocsPostOutcome.Temporary("")
        }
        val session = DocsEditSession("dm:00", doc, "0011223344556677", "canvas", store, poster, DocsOpenContext())
        session.autoPump = false
        // The journal can no longer be written, as when the phone's storage is full.
        dir.deleteRecursively(); dir.writeText("")
        try {
            session.pump()
            assertEquals(1, posts)
            assertTrue(session.state.value is DocsEditSession.State.ReadOnly)
        } finally {
            dir.delete()
        }
    }
}
