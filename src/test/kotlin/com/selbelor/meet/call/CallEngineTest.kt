package com.selbelor.meet.call

import android.app.Application
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.StandInPhone
import com.selbelor.meet.core.StandInPhone.until
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import livekit.org.webrtc.DataChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.relay.CallRelay
import stubs.relay.StandInRelay

/** A call on [CallEngine] (Ann's phone) against the relay stand-in. The engine is one per process, so the other
 *  person (Ben, enrolled on a phone of his own) is played by the test through the relay: his seat's events, his
 *  signals and a peer connection of the WebRTC stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallEngineTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own relay, which tearDown
     * closes.
     */
    private val relay = StandInRelay()
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Every model signed in during the test, so that tearDown can stop each one.
     */
    private val models = ArrayList<MeetModel>()
    private val engine = CallEngine.shared
    /**
     * A getter, so CallStage.shared is read on each use rather than once when the instance is
     * built.
     */
    private val stage get() = CallStage.shared

    @Before
    fun setUp() = StandInPhone.install(ctx)

    // The engine is the process's: the app's model goes back on it after each test.
    private val appModel = engine.model

    @After
    fun tearDown() {
        // The call is left first, while the relay it talks to is still open.
        runBlocking { if (engine.joined.value) engine.leave() }
        engine.model = appModel
        models.forEach { it.stopTrying() }
        relay.close()
    }

    /**
     * Signs the person in on the relay and records the model for tearDown.
     */
    private fun signedIn(name: String, email: String) = StandInPhone.signedIn(relay, name, email).also { models += it }

    /** Ann on the engine, and Ben. */
    private fun annAndBen(): Peers.FarPhone {
        engine.context = ctx
        engine.model = signedIn("Ann Able", "ann@example.org")
        return Peers.FarPhone(signedIn("Ben Best", "ben@example.org"))
    }


    @Test
    fun twoPeopleSeeEachOtherTalkOverTheDataChannelAndLeave() {
        val ben = annAndBen()
        runBlocking { engine.join("Standup") }
        // Ann joined first, so the join reply lists her as the only member already in the room.
        val members = ben.join("standup")["members"] as List<*>
        assertEquals("Ann Able", (members.single() as Map<*, *>)["name"])
        until { engine.peers.value.singleOrNull()?.name == "Ben Best" }

        val heard = ArrayList<String>()
        engine.onDataText = { from, text -> heard += "${from.name}: $text" }
        // Ben sends an offer addressed to Ann's peer id and waits for the engine's answer.
        ben.connect(ctx, engine.myPeer.value)
        val toBen = engine.peers.value.single()
        // Sending before the negotiated channel is open would fail, so the test waits for OPEN.
        until { toBen.dc?.state() == DataChannel.State.OPEN }
        assertTrue(engine.send("hello Ben", toBen))
        assertTrue(ben.send("hello Ann"))
        until { heard.isNotEmpty() }
        assertEquals(listOf("hello Ben"), ben.got)
        assertEquals(listOf("Ben Best: hello Ann"), heard)

        // Read before leaving, because the leave event Ben receives carries this id.
        val annPeer = engine.myPeer.value
        runBlocking { engine.leave() }
        assertFalse(engine.joined.value)
        ben.await { it["type"] == "leave" && it["peer"] == annPeer }
    }

    @Test
    fun aGuestWaitsInTheLobbyUntilTheHostAdmitsThem() {
        val ben = annAndBen()
        // Ben joins first and sets the lobby mode to all, so Ann's join is held.
        ben.join("townhall")
        ben.post("/v1/stage", mapOf("action" to "lobby_option", "mode" to "all"))
        // join suspends until Ann is admitted, so it runs on MainScope while the test admits her
        // from Ben's side.
        val joining = MainScope().launch { engine.join("townhall") }
        until { engine.link.value == "lobby" }
        // Ben polls until a stage event shows a non-empty lobby, then takes its one entry.
        val lobby = (ben.await { ((it["stage"] as? Map<*, *>)?.get("lobby") as? List<*>).orEmpty().isNotEmpty() }["stage"] as Map<*, *>)["lobby"] as List<*>
        val entry = lobby.single() as Map<*, *>
        assertEquals("Ann Able", entry["name"])

        ben.post("/v1/lobby/admit", mapOf("guests" to listOf(entry["guest"])))
        // Admission by the entry's guest id lets the pending join finish, with the link then
        // connected.
        until { joining.isCompleted }
        assertEquals("connected", engine.link.value)
        assertEquals("Ben Best", engine.peers.value.single().name)
        ben.await { it["type"] == "join" && it["name"] == "Ann Able" }
    }

    @Test
    fun theHostMutesAndRemovesAPerson() {
        val ben = annAndBen()
        runBlocking { engine.join("standup") }
        ben.join("standup")
        until { engine.peers.value.isNotEmpty() }
        // Ann joined the room before Ben, and the stage reports her as the host.
        assertTrue(stage.isHost())

        assertTrue(runBlocking { stage.act("mute", ben.peer) })
        ben.await { it["type"] == "mute" && it["peer"] == ben.peer }
        assertTrue(runBlocking { stage.act("remove", ben.peer) })
        assertEquals("Ann Able", ben.await { it["type"] == "removed" }["name"])
        until { engine.peers.value.isEmpty() }
    }

    @Test
    fun breakoutRoomsOpenAndClose() {
        annAndBen()
        runBlocking { engine.join("standup") }
        // One planned room holding only Ann, so opening it moves her engine into standup-b1.
        val rooms = listOf(mapOf("name" to "Breakout 1", "members" to listOf("ann@example.org")))
        assertTrue(runBlocking { stage.act("breakout_plan", mapOf("rooms" to rooms)) })
        assertTrue(runBlocking { stage.act("breakout_open") })
        until { engine.room.value == "standup-b1" && engine.link.value == "connected" }
        assertEquals("Breakout 1", stage.currentBreakoutRoom?.name)

        assertTrue(runBlocking { stage.act("breakout_close") })
        // Closing the rooms brings the engine back to the parent room.
        until { engine.room.value == "standup" && engine.link.value == "connected" }
    }

    @Test
    fun aCaptionAndAReactionReachTheOtherSide() {
        val ben = annAndBen()
        runBlocking { engine.join("standup") }
        ben.join("standup")
        // A caption from Ben with sequence 1, no age and a 900 ms duration.
        ben.post("/v1/caption", mapOf("text" to "Morning all", "cseq" to 1, "age_ms" to 0, "dur_ms" to 900))
        until { engine.lines.value.any { it.text == "Morning all" } }
        val line = engine.lines.value.single { it.text == "Morning all" }
        assertEquals("caption Ben Best", "${line.kind} ${line.name}")

        runBlocking { engine.react(line.id, "👍") }
        ben.await { it["type"] == "react" && it["id"] == line.id && it["principal"] == "ann@example.org" && it["on"] == true }
        // The outgoing caption takes its sequence number from the engine's counter.
        runBlocking { engine.sendCaptions(listOf(CallEngine.CaptionOut("Hi Ben", engine.nextCaptionSeq(), 0, 600))) }
        ben.await { it["type"] == "caption" && it["text"] == "Hi Ben" && it["name"] == "Ann Able" }
    }

    @Test
    fun aJoinToARoomThatRefusesFails() {
        annAndBen()
        // The call relay refuses joins to vault with this reason.
        relay.parts.filterIsInstance<CallRelay>().single().close("vault", "This room is closed.")
        val failure = runCatching { runBlocking { engine.join("vault") } }.exceptionOrNull()
        // The refusal surfaces as MeetError.Http carrying code 403 and the relay's reason.
        assertEquals("403 This room is closed.", (failure as MeetError.Http).let { "${it.code} ${it.message}" })
        assertFalse(engine.joined.value)
    }
}
