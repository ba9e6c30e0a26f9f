package com.selbelor.meet.call

import android.app.Application
import com.selbelor.meet.call.Peers.bytes
import com.selbelor.meet.call.Peers.sdp
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.StandInPhone
import com.selbelor.meet.core.StandInPhone.until
import java.nio.ByteBuffer
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStreamTrack.MediaType
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.SessionDescription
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
    private val relay = StandInRelay()
    private val ctx = RuntimeEnvironment.getApplication()
    private val models = ArrayList<MeetModel>()
    private val engine = CallEngine.shared
    private val stage get() = CallStage.shared

    @Before
    fun setUp() = StandInPhone.install(ctx)

    @After
    fun tearDown() {
        runBlocking { if (engine.joined.value) engine.leave() }
        models.forEach { it.stopTrying() }
        relay.close()
    }

    private fun signedIn(name: String, email: String) = StandInPhone.signedIn(relay, name, email).also { models += it }

    /** Ann on the engine, and Ben. */
    private fun annAndBen(): Ben {
        engine.context = ctx
        engine.model = signedIn("Ann Able", "ann@example.org")
        return Ben(signedIn("Ben Best", "ben@example.org"))
    }

    /** Ben's phone in the call, driven through the relay with his device's client. */
    private inner class Ben(model: MeetModel) : Peers.Observer() {
        val c = model.client!!
        var peer = ""
        val events = ArrayList<Map<String, Any?>>()
        val got = ArrayList<String>()
        lateinit var pc: PeerConnection
        lateinit var dc: DataChannel

        fun post(path: String, body: Map<String, Any?>) = runBlocking { c.post(path, body + ("peer" to peer)) }

        fun join(room: String): Map<String, Any?> = runBlocking { c.post("/v1/join", mapOf("room" to room)) }.also { peer = it["peer"] as String }

        /** Reads his events, without waiting on the relay, until one matches. */
        fun await(match: (Map<String, Any?>) -> Boolean): Map<String, Any?> {
            until {
                val after = events.lastOrNull()?.get("seq")?.toString() ?: "0"
                val r = runBlocking { c.get("/v1/events", mapOf("peer" to peer, "after" to after, "hold" to "0")) }
                events += (r["events"] as List<*>).filterIsInstance<Map<String, Any?>>()
                events.any(match)
            }
            return events.first(match)
        }

        /** Offers [to] a connection as the engine does (its data channel and three transceivers) and takes the answer. */
        fun connect(to: String) {
            pc = Peers.connection(ctx, this)
            dc = pc.createDataChannel("lucid-files", DataChannel.Init().apply { negotiated = true; id = 7 })!!
            dc.registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(previousAmount: Long) {}
                override fun onStateChange() {}
                override fun onMessage(buffer: DataChannel.Buffer) {
                    got += buffer.bytes().decodeToString()
                }
            })
            val init = RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            for (type in listOf(MediaType.MEDIA_TYPE_AUDIO, MediaType.MEDIA_TYPE_VIDEO, MediaType.MEDIA_TYPE_VIDEO)) pc.addTransceiver(type, init)
            val offer = sdp { pc.createOffer(it, MediaConstraints()) }!!
            sdp { pc.setLocalDescription(it, offer) }
            post("/v1/signal", mapOf("to" to to, "data" to mapOf("kind" to "offer", "sdp" to mapOf("type" to "offer", "sdp" to offer.description))))
            val answer = await { it["type"] == "signal" && (it["data"] as Map<*, *>)["kind"] == "answer" }["data"] as Map<*, *>
            sdp { pc.setRemoteDescription(it, SessionDescription(SessionDescription.Type.ANSWER, (answer["sdp"] as Map<*, *>)["sdp"] as String)) }
        }

        fun send(text: String) = dc.send(DataChannel.Buffer(ByteBuffer.wrap(text.encodeToByteArray()), false))
    }

    @Test
    fun twoPeopleSeeEachOtherTalkOverTheDataChannelAndLeave() {
        val ben = annAndBen()
        runBlocking { engine.join("Standup") }
        val members = ben.join("standup")["members"] as List<*>
        assertEquals("Ann Able", (members.single() as Map<*, *>)["name"])
        until { engine.peers.value.singleOrNull()?.name == "Ben Best" }

        val heard = ArrayList<String>()
        engine.onDataText = { from, text -> heard += "${from.name}: $text" }
        ben.connect(engine.myPeer.value)
        val toBen = engine.peers.value.single()
        until { toBen.dc?.state() == DataChannel.State.OPEN }
        assertTrue(engine.send("hello Ben", toBen))
        assertTrue(ben.send("hello Ann"))
        until { heard.isNotEmpty() }
        assertEquals(listOf("hello Ben"), ben.got)
        assertEquals(listOf("Ben Best: hello Ann"), heard)

        val annPeer = engine.myPeer.value
        runBlocking { engine.leave() }
        assertFalse(engine.joined.value)
        ben.await { it["type"] == "leave" && it["peer"] == annPeer }
    }

    @Test
    fun aGuestWaitsInTheLobbyUntilTheHostAdmitsThem() {
        val ben = annAndBen()
        ben.join("townhall")
        ben.post("/v1/stage", mapOf("action" to "lobby_option", "mode" to "all"))
        val joining = MainScope().launch { engine.join("townhall") }
        until { engine.link.value == "lobby" }
        val lobby = (ben.await { ((it["stage"] as? Map<*, *>)?.get("lobby") as? List<*>).orEmpty().isNotEmpty() }["stage"] as Map<*, *>)["lobby"] as List<*>
        val entry = lobby.single() as Map<*, *>
        assertEquals("Ann Able", entry["name"])

        ben.post("/v1/lobby/admit", mapOf("guests" to listOf(entry["guest"])))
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
        val rooms = listOf(mapOf("name" to "Breakout 1", "members" to listOf("ann@example.org")))
        assertTrue(runBlocking { stage.act("breakout_plan", mapOf("rooms" to rooms)) })
        assertTrue(runBlocking { stage.act("breakout_open") })
        until { engine.room.value == "standup-b1" && engine.link.value == "connected" }
        assertEquals("Breakout 1", stage.currentBreakoutRoom?.name)

        assertTrue(runBlocking { stage.act("breakout_close") })
        until { engine.room.value == "standup" && engine.link.value == "connected" }
    }

    @Test
    fun aCaptionAndAReactionReachTheOtherSide() {
        val ben = annAndBen()
        runBlocking { engine.join("standup") }
        ben.join("standup")
        ben.post("/v1/caption", mapOf("text" to "Morning all", "cseq" to 1, "age_ms" to 0, "dur_ms" to 900))
        until { engine.lines.value.any { it.text == "Morning all" } }
        val line = engine.lines.value.single { it.text == "Morning all" }
        assertEquals("caption Ben Best", "${line.kind} ${line.name}")

        runBlocking { engine.react(line.id, "👍") }
        ben.await { it["type"] == "react" && it["id"] == line.id && it["principal"] == "ann@example.org" && it["on"] == true }
        runBlocking { engine.sendCaptions(listOf(CallEngine.CaptionOut("Hi Ben", engine.nextCaptionSeq(), 0, 600))) }
        ben.await { it["type"] == "caption" && it["text"] == "Hi Ben" && it["name"] == "Ann Able" }
    }

    @Test
    fun aJoinToARoomThatRefusesFails() {
        annAndBen()
        relay.parts.filterIsInstance<CallRelay>().single().close("vault", "This room is closed.")
        val failure = runCatching { runBlocking { engine.join("vault") } }.exceptionOrNull()
        assertEquals("403 This room is closed.", (failure as MeetError.Http).let { "${it.code} ${it.message}" })
        assertFalse(engine.joined.value)
    }
}
