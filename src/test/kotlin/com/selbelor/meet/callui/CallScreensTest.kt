package com.selbelor.meet.callui

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionSupport
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.selbelor.meet.Screen
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.CallStage
import com.selbelor.meet.call.forMeetings
import com.selbelor.meet.call.registerMeetingsBridge
import com.selbelor.meet.captions.CaptionTranslationQueue
import com.selbelor.meet.captions.CaptionTranslator
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.StandInPhone
import com.selbelor.meet.core.StandInPhone.until
import com.selbelor.meet.notes.InRoomRecorder
import com.selbelor.meet.notes.InRoomRecordingView
import com.selbelor.meet.notes.InRoomStartView
import com.selbelor.meet.notes.MeetingLog
import com.selbelor.meet.notes.MeetingsSlice
import com.selbelor.meet.notes.MeetingsView
import com.selbelor.meet.notes.NotesEngine
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.relay.StandInRelay

/** The call screens (CallViewCover as AppTabs shows it), the meetings list and the in-room recording, with Ann on
 *  [CallEngine] and Ben played through the relay stand-in (stubs/relay), as in CallEngineTest; the meetings slice
 *  is wired to the engine as registerCallSlice wires it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h900dp")
class CallScreensTest {
    private val relay = StandInRelay()
    private val ctx = RuntimeEnvironment.getApplication()
    private val models = ArrayList<MeetModel>()
    private val engine = CallEngine.shared
    private val stage get() = CallStage.shared
    private val hooks = listOf(engine.onJoined, engine.onLeft, engine.onWillJoin)
    private val onCaption = engine.onCaption
    private val recorders = ArrayList<InRoomRecorder>()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Before
    fun setUp() {
        Screen.settleWithPopups()
        StandInPhone.install(ctx)
        MeetingsSlice.install(ctx)
        registerMeetingsBridge()
        MeetingsSlice.attach(engine.forMeetings)
    }

    @After
    fun tearDown() {
        runBlocking { if (engine.joined.value) engine.leave() }
        // The screen goes, and the main looper is left with nothing queued: Compose's dispatcher outlives the test.
        activity.setContent {}
        Screen(activity).idle()
        recorders.forEach { it.stop() }
        engine.onJoined = hooks[0]; engine.onLeft = hooks[1]; engine.onWillJoin = hooks[2]; engine.onCaption = onCaption
        CaptionTranslator.shared.setTarget("")
        MeetingLog.shared.meetings.value.forEach { MeetingLog.shared.delete(it.id) }
        models.forEach { it.stopTrying() }
        relay.close()
    }

    private fun signedIn(name: String, email: String) = StandInPhone.signedIn(relay, name, email).also { models += it }

    /** Ben's phone in the call, driven through the relay with his device's client. */
    private class Ben(model: MeetModel) {
        val c = model.client!!
        var peer = ""
        val events = ArrayList<Map<String, Any?>>()

        fun post(path: String, body: Map<String, Any?>) = runBlocking { c.post(path, body + ("peer" to peer)) }

        fun join(room: String, wait: String? = null) = runBlocking { c.post("/v1/join", mapOf("room" to room, "wait" to wait)) }
            .also { peer = it["peer"] as String }

        fun await(match: (Map<String, Any?>) -> Boolean): Map<String, Any?> {
            until {
                val after = events.lastOrNull()?.get("seq")?.toString() ?: "0"
                val r = runBlocking { c.get("/v1/events", mapOf("peer" to peer, "after" to after, "hold" to "0")) }
                events += (r["events"] as List<*>).filterIsInstance<Map<String, Any?>>()
                events.any(match)
            }
            return events.first(match)
        }
    }

    /** Ann on the engine with the call screen over her app, and Ben. */
    private fun annAndBen(room: String, benJoins: Boolean = true): Pair<Screen, Ben> {
        engine.context = ctx
        val ann = signedIn("Ann Able", "ann@example.org").also { engine.model = it }
        val ben = Ben(signedIn("Ben Best", "ben@example.org"))
        runBlocking { engine.join(room) }
        if (benJoins) ben.join(room)
        return show { CallViewCover(engine, ann) } to ben
    }

    private fun show(content: @Composable () -> Unit): Screen {
        activity.setContent(content = content)
        return Screen(activity)
    }

    /** Runs the main looper until the screen shows every one of [texts], for at most 20 s. */
    private fun Screen.until(vararg texts: String) = try {
        until { texts.all(this::shows) }
    } catch (e: IllegalStateException) {
        throw AssertionError("${texts.toList()} not on ${this.texts()}", e)
    }

    /** The Compose roots of every window, the topmost last, with their semantics nodes. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<Pair<ViewRootForTest, List<SemanticsNode>>> {
        Screen(activity).idle()
        val g = Class.forName("android.view.WindowManagerGlobal")
        val views = g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null)) as List<View>
        fun roots(v: View): List<ViewRootForTest> = listOfNotNull(v as? ViewRootForTest) +
            ((v as? ViewGroup)?.let { p -> (0 until p.childCount).flatMap { roots(p.getChildAt(it)) } } ?: emptyList())
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        return views.flatMap(::roots).map { it to all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /** Clicks [text] in the topmost window (a dialog over a screen that shows the same word). */
    private fun clickTop(text: String) {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        windows().last().second.last { n -> n.config.getOrNull(SemanticsActions.OnClick) != null &&
            all(n).any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        Screen(activity).idle()
    }

    /** Draws a line across the node whose description starts with [description], as a finger does. */
    private fun drag(description: String) {
        val (root, node) = windows().firstNotNullOf { (r, nodes) ->
            nodes.firstOrNull { n -> n.config.getOrNull(SemanticsProperties.ContentDescription)?.any { it.startsWith(description) } == true }?.let { r to it }
        }
        val box = node.boundsInRoot
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0.3f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_MOVE to 0.6f, MotionEvent.ACTION_UP to 0.6f)
            .forEachIndexed { i, (action, f) ->
                root.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, box.left + box.width * f, box.top + box.height * f, 0))
                Screen(activity).idle()
            }
    }

    @Test
    fun theCallScreenShowsBothPeopleMutesChatsCaptionsAndLeaves() {
        val (s, ben) = annAndBen("standup")
        s.until("Ben Best")
        assertTrue(s.texts().toString(), listOf("2 in the call", "Mute", "Start video", "Chat", "People", "More", "Leave").all(s::shows))
        s.click("Mute")
        assertTrue(engine.muted.value && s.shows("Unmute"))

        s.click("Chat")
        s.type("Message the room", "Notes at noon")
        s.click("Send")
        // Ben's phone is not in the encrypted chat: sending plainly is asked first.
        assertTrue(s.texts().toString(), s.shows("so chat here is not end-to-end encrypted. Send anyway?"))
        clickTop("Send")
        try { until { engine.lines.value.any { it.kind == "chat" } } } catch (e: IllegalStateException) { throw AssertionError(s.texts().toString(), e) }
        assertTrue(s.shows("Notes at noon"))
        ben.await { it["type"] == "chat" && it["text"] == "Notes at noon" && it["name"] == "Ann Able" }
        // A blank line is not sent (the relay would refuse it, and the sheet would say so).
        s.type("Message the room", "   ")
        s.click("Send")

        // French captions wanted, and no translation model on this phone: the line shows as said.
        CaptionTranslator.shared.setTarget("fr")
        ben.post("/v1/caption", mapOf("text" to "Morning all", "cseq" to 1, "age_ms" to 0, "dur_ms" to 900))
        until { s.shows("Ben Best: Morning all") && CaptionTranslator.shared.queue.items.singleOrNull()?.state == CaptionTranslationQueue.State.Failed }
        assertFalse(s.shows("The message is empty."))
        assertEquals(listOf("Notes at noon"), engine.lines.value.filter { it.kind == "chat" }.map { it.text })
        s.click("Close")

        s.click("Leave")
        until { !engine.joined.value }
        ben.await { it["type"] == "leave" }
        assertTrue(MeetingLog.shared.meetings.value.single().lines.any { it.text == "Morning all" })
    }

    @Test
    fun theHostAdmitsAGuestFromTheLobbyList() {
        val (s, ben) = annAndBen("townhall", benJoins = false)
        assertTrue(runBlocking { stage.act("lobby_option", mapOf("mode" to "all")) })
        assertTrue(runCatching { ben.join("townhall", wait = "w1") }.isFailure)
        s.until("Ben Best is waiting to join")
        s.click("People")
        assertTrue(s.texts().toString(), s.shows("1 person is waiting to join"))
        s.click("Admit")
        assertEquals("admitted", runBlocking { ben.c.get("/v1/lobby/wait", mapOf("wait" to "w1")) }["state"])
        ben.join("townhall", wait = "w1")
        until { engine.peers.value.singleOrNull()?.name == "Ben Best" }
    }

    @Test
    fun theWhiteboardAndBreakoutRoomsFromTheirSheets() {
        // The whiteboard as CallView shows it, and the breakout rooms from the call screen's More menu.
        val (_, ben) = annAndBen("standup")
        until { engine.peers.value.isNotEmpty() }
        var s = show { CallBoardScreen(CallBoardHolder.board(engine)) {} }
        drag("Whiteboard, 0 strokes")
        s.until("Whiteboard, 1 strokes")
        assertEquals("Ann Able", ben.await { it["type"] == "board" && it["op"] == "stroke" }["by"])

        // A plan with no rooms is not sent.
        assertFalse(runBlocking { stage.planBreakout(0) })
        assertNull(stage.stage.value.breakout)
        // The host opens the breakout rooms from the call screen's More menu.
        s = show { CallViewCover(engine, engine.model!!) }
        s.click("More"); s.click("Breakout rooms")
        s.click("Assign automatically")
        s.until("Planned", "Ben Best")
        s.click("Open rooms")
        s.until("Join")
        s.click("Join")
        until { engine.room.value == "standup-b1" && engine.link.value == "connected" }
        assertEquals("Breakout 1", stage.currentBreakoutRoom?.name)
    }

    @Test
    fun aMeetingInTheRoomIsRecordedStoppedAndListedWithItsNotes() {
        // Speech recognition on the phone, as the platform reports it; the recognizer's words come from the test.
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(ctx.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter("android.speech.RecognitionService"))
        }
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(20); return sizeInShorts
            }
        })
        val recorder = InRoomRecorder(ctx).also { it.attach(MeetingLog.shared); recorders += it }
        var s = show { InRoomStartView(recorder, joined = false) {} }
        s.type("Title", "Site review")
        s.click("Start")
        s.idle()
        assertTrue("${recorder.problem.value} ${s.texts()}", ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null)
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerSupportResult(RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("en-US")).build())
        until { recorder.state.value == InRoomRecorder.State.Recording }

        s = show { InRoomRecordingView(recorder, MeetingLog.shared, NotesEngine.shared) }
        val words = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("We ship on Friday")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(words)
        s.until("We ship on Friday")
        s.click("End"); s.click("End and save")
        assertEquals(InRoomRecorder.State.Idle, recorder.state.value)

        s = show { MeetingsView() }
        s.until("Site review")
        s.click("Site review")
        assertTrue(s.texts().toString(), s.shows("Room: We ship on Friday"))
        s.click("Make notes")
        until { s.texts().count { it.startsWith("This phone cannot run Gemini Nano") } == 2 }
    }
}
