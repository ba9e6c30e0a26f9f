package com.selbelor.meet.callui

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionSupport
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.selbelor.meet.Screen
import com.selbelor.meet.call.CallBackground
import com.selbelor.meet.call.CallBackgroundLibrary
import com.selbelor.meet.call.CallE2EE
import com.selbelor.meet.call.CallEndpointInfo
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.CallStage
import com.selbelor.meet.call.LucidAudioDevice
import com.selbelor.meet.call.Peers
import com.selbelor.meet.call.Peers.sdp
import com.selbelor.meet.call.RemoteControl
import com.selbelor.meet.call.CallSystemHooks
import com.selbelor.meet.call.CallTelecomAudio
import com.selbelor.meet.call.CaptionV3
import com.selbelor.meet.call.E2EECrypto
import com.selbelor.meet.call.E2EESettings
import com.selbelor.meet.call.E2EEWords
import com.selbelor.meet.call.forMeetings
import com.selbelor.meet.call.registerMeetingsBridge
import com.selbelor.meet.captions.CaptionService
import com.selbelor.meet.captions.CaptionTranslationQueue
import com.selbelor.meet.captions.CaptionTranslator
import com.selbelor.meet.captions.CatchUpService
import com.selbelor.meet.captions.ElevenLabsKey
import com.selbelor.meet.captions.VoicesView
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.DefaultsE2EESettings
import com.selbelor.meet.chate2ee.OrgPolicyBook
import com.selbelor.meet.chate2ee.P384
import com.selbelor.meet.core.Defaults
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.StandInPhone
import com.selbelor.meet.core.StandInPhone.until
import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.notes.InRoomRecorder
import com.selbelor.meet.notes.InRoomRecordingView
import com.selbelor.meet.notes.InRoomStartView
import com.selbelor.meet.notes.MeetingLog
import com.selbelor.meet.notes.MeetingsSlice
import com.selbelor.meet.notes.MeetingsView
import com.selbelor.meet.notes.NotesEngine
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.interfaces.ECPublicKey
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.flow.MutableStateFlow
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.elevenlabs.StandInElevenLabs
import stubs.relay.CallRelay
import stubs.relay.StandInRelay

/** The call screens (CallViewCover as AppTabs shows it), the meetings list and the in-room recording, with Ann on
 *  [CallEngine] and Ben played through the relay stand-in (stubs/relay), as in CallEngineTest; the meetings slice
 *  is wired to the engine as registerCallSlice wires it. */
@OptIn(InternalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h900dp")
class CallScreensTest {
    private val relay = StandInRelay()
    private val ctx = RuntimeEnvironment.getApplication()
    private val models = ArrayList<MeetModel>()
    private val engine = CallEngine.shared
    private val stage get() = CallStage.shared
    private val hooks = listOf(engine.onJoined, engine.onLeft, engine.onWillJoin)
    private val appModel = engine.model
    private val onCaption = engine.onCaption
    private val onDataText = engine.onDataText
    private val onGain = LucidAudioDevice.shared.onPlayoutGain
    private val recorders = ArrayList<InRoomRecorder>()
    private val callRelay = relay.parts.filterIsInstance<CallRelay>().single()
    private val telecom = CallSystemHooks.telecom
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
        engine.onJoined = hooks[0]; engine.onLeft = hooks[1]; engine.onWillJoin = hooks[2]; engine.onCaption = onCaption; engine.onDataText = onDataText
        engine.model = appModel
        LucidAudioDevice.shared.onPlayoutGain = onGain
        CallSystemHooks.telecom = telecom
        CaptionTranslator.shared.setTarget("")
        MeetingLog.shared.meetings.value.forEach { MeetingLog.shared.delete(it.id) }
        models.forEach { it.stopTrying() }
        relay.close()
    }

    private fun signedIn(name: String, email: String) = StandInPhone.signedIn(relay, name, email).also { models += it }

    /** Ann on the engine with the call screen over her app, and Ben. */
    private fun annAndBen(room: String, benJoins: Boolean = true): Pair<Screen, Peers.FarPhone> {
        engine.context = ctx
        val ann = signedIn("Ann Able", "ann@example.org").also { engine.model = it }
        val ben = Peers.FarPhone(signedIn("Ben Best", "ben@example.org"))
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

    /** Moves the main looper's clock on, for work that waits on it. */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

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

        assertFalse(s.shows("The message is empty."))
        assertEquals(listOf("Notes at noon"), engine.lines.value.filter { it.kind == "chat" }.map { it.text })
        s.click("Close")

        // French chosen for captions, and no translation model on this phone: the line shows as said.
        s.click("More"); s.click("Captions")
        s.click("Translate to")
        clickTop("French")
        assertEquals("fr", CaptionTranslator.shared.target.value)
        ben.post("/v1/caption", mapOf("text" to "Morning all", "cseq" to 1, "age_ms" to 0, "dur_ms" to 900))
        until { s.shows("Morning all") && CaptionTranslator.shared.queue.items.singleOrNull()?.state == CaptionTranslationQueue.State.Failed }
        s.click("Done")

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
        val (call, ben) = annAndBen("standup")
        call.until("Ben Best")
        ben.post("/v1/board", mapOf("op" to "stroke", "stroke" to mapOf("id" to "b1", "tool" to "pen", "points" to listOf(listOf(0.1, 0.1), listOf(0.4, 0.4)))))
        call.until("Ben Best is drawing on the whiteboard")
        var s = show { CallBoardScreen(CallBoardHolder.board(engine)) {} }
        drag("Whiteboard, 1 strokes")
        s.until("Whiteboard, 2 strokes")
        assertEquals(engine.myPeer.value, ben.await { it["type"] == "board" && it["op"] == "stroke" }["by"])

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
    fun aPollFromTheMoreMenuIsVotedOverTheRelayAndClosed() {
        val (s, ben) = annAndBen("standup")
        s.until("Ben Best")
        s.click("More"); s.click("Create a poll")
        s.type("Ask a question", "Lunch where?"); s.type("Option", "Cafe"); s.type("Option", "Park")
        s.click("Post")
        val id = ben.await { it["type"] == "chat" && (it["poll"] as? Map<*, *>)?.get("question") == "Lunch where?" }["id"]
        ben.post("/v1/poll/vote", mapOf("scope" to "room", "id" to id, "choices" to listOf("2")))
        s.click("Chat")
        s.until("Choose one · 1 vote")
        s.click("Poll options"); s.click("Close poll")
        s.until("Closed · 1 vote")
        assertEquals(1L, ((ben.await { it["type"] == "poll" && (it["poll"] as Map<*, *>)["closed"] != null }["poll"] as Map<*, *>)["options"] as List<*>)
            .map { (it as Map<*, *>)["votes"] }.last())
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

    @Test
    fun aPersonLetPresentGivesControlAndTheControlScreenSendsTheirTaps() {
        val (s, ben) = annAndBen("review")
        RemoteControl.shared.attach(engine) // as registerCallSlice attaches it
        ben.connect(ctx, engine.myPeer.value)
        // The call runs a while, its monitor reading the transceivers (each read disposes the tracks of the one before).
        repeat(60) { tick() }
        ben.post("/v1/stage", mapOf("action" to "request"))
        s.click("People")
        s.until("Asking to present")
        s.click("Allow")
        s.click("Done")
        s.until("Ben Best is presenting", "Request control")
        s.click("Request control")
        ben.await { ((it["stage"] as? Map<*, *>)?.get("control") as? Map<*, *>)?.get("requests") == listOf(engine.myPeer.value) }
        ben.post("/v1/stage", mapOf("action" to "control_grant", "target" to engine.myPeer.value))
        s.until("You are controlling Ben Best's screen.")
        s.click("Keyboard")
        s.click("Return")
        // Input goes out in batches ~17 ms apart, on the main looper's clock.
        until { tick(); ben.got.any { it.startsWith("{\"t\":\"rc\"") && "Enter" in it } }
        s.click("Stop")
        s.until("Ben Best is presenting", "Request control")
    }

    @Test
    fun aRecordingStartsOnceAskedAndConsented() {
        val (s, ben) = annAndBen("standup")
        s.until("Ben Best")
        val request = ben.post("/v1/recording", mapOf("on" to true))["request"]
        s.until("Ben Best wants to record this call")
        s.click("I consent")
        assertEquals(true, ben.await { it["type"] == "recording_consent" && it["request"] == request }["accepted"])
        s.until("REC")
    }

    @Test
    fun theAttendanceReportShowsTodaysCall() {
        val (s, _) = annAndBen("standup")
        until { engine.peers.value.isNotEmpty() }
        s.click("More"); s.click("Attendance report")
        s.until("2 people, standup")
        s.click("2 people, standup")
        s.until(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(LocalDate.now()), "Ben Best")
    }

    @Test
    fun aPhoneNumberAddedToTheCallStaysWithItsKeypad() {
        relay.phoneLine("ann@example.org", "+19415550100")
        val (s, _) = annAndBen("standup")
        until { engine.peers.value.isNotEmpty() }
        s.click("More"); s.click("Add a phone number")
        s.type("Phone number", "+1 941 555 0123")
        s.click("Call")
        s.until("Phone call. Audio is not end-to-end encrypted.", "+1 941 555 0123")
        s.click("More"); s.click("Keypad")
        s.click("5")
        // No media server runs here, so the tone stops there.
        s.until("That key did not reach the call.")
    }

    @Test
    fun playReadsTheMissedLinesWithTheCallTurnedDownThenUp() {
        val (s, ben) = annAndBen("standup")
        LucidAudioDevice.shared.onPlayoutGain = { engine.applyPlayoutGain(it) } // as registerCallSlice wires it
        // The phone's speech engine reports in, as Robolectric's does not.
        val tts = CaptionService::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(CaptionService.shared) as TextToSpeech
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        ben.connect(ctx, engine.myPeer.value)
        until { engine.peers.value.singleOrNull()?.connection?.value == "connected" }
        // Ben's words reach the relay 9 s after he said them: missed, and offered once the call has been clean for 4 s
        // by the catch-up service's ticks, which run on the main looper's clock.
        ben.post("/v1/caption", mapOf("text" to "The budget is settled for the year", "cseq" to 1, "age_ms" to 9000, "dur_ms" to 3500))
        until { tick(); s.shows("You missed 1 lines") }
        s.click("Play")
        until { tick(); CatchUpService.shared.state.value == CatchUpService.State.live }
        assertEquals("The budget is settled for the year", shadowOf(tts).spokenTextList.last())
        assertEquals(1f, LucidAudioDevice.shared.playoutGain)
    }

    @Test
    fun anEncryptedCallSealsCaptionsSignsOffersAndSaysSo() {
        // The organizer's room setting: the join answers that end-to-end encryption is required.
        callRelay.settings("vault", e2ee = true)
        // The revocation lists are one per process, fetched at most every ten minutes: an earlier test's relay (another
        // CA) may have filled them, so this phone does not insist on them (its call security setting, as the app reads it).
        E2EESettings.store = DefaultsE2EESettings
        Defaults.standard.set(E2EESettings.requireCRLKey, false)
        engine.context = ctx
        val ann = signedIn("Ann Able", "ann@example.org").also { engine.model = it }
        val ben = Peers.FarPhone(signedIn("Ben Best", "ben@example.org"))
        val stay = ben.join("vault")["chat_stay"] as String
        runBlocking { engine.join("vault") }
        val s = show { CallViewCover(engine, ann) }
        val annPeer = engine.myPeer.value
        fun data(kind: String) = ben.await { it["type"] == "signal" && (it["data"] as Map<*, *>)["kind"] == kind }["data"] as Map<*, *>
        // Ann's hello names her certificate and stay key, and her offer is signed by that certificate.
        val hello = data("e2ee_hello")
        val annCert = CertChain.certificate(hello["cert"] as String)!!
        val annEpk = ChatE2EE.unb64(hello["epk"] as String)!!
        val offer = data("offer")
        val sdp = (offer["sdp"] as Map<*, *>)["sdp"] as String
        assertTrue(E2EECrypto.verify(offer["fp_sig"] as String, E2EECrypto.dtlsBytes("vault", annPeer, ben.peer, sdp), annCert))
        s.until(E2EEWords.unverifiedBanner)

        // Ben's phone does as CallE2EE does: his hello, then his sender key wrapped to Ann's stay key.
        val id = ben.model.identity.value!!
        val pair = P384.generate()
        val epk = P384.x963(pair.public as ECPublicKey)
        val key = E2EECrypto.randomKey()
        ben.post("/v1/signal", mapOf("to" to annPeer, "data" to mapOf("kind" to "e2ee_hello", "cert" to CertChain.pem(id.secIdentity!!.certificate),
            "chain" to id.chainPEM, "epk" to ChatE2EE.b64(epk), "sig" to E2EECrypto.sign(E2EECrypto.epkBytes("vault", stay, ben.peer, epk), id.secIdentity!!))))
        s.until(E2EEWords.lock)
        ben.post("/v1/signal", mapOf("to" to annPeer, "data" to mapOf("kind" to "e2ee_key", "epoch" to 0,
            "key" to E2EECrypto.wrap(key, pair.private, annEpk, E2EECrypto.wrapInfo("vault", stay, ben.peer, annPeer, 0)))))

        // Captions go sealed both ways and open with the sender's key.
        val sealed = CaptionV3.seal("Morning all", key, "vault", stay, ben.peer, ben.peer, "ben@example.org", 0, 1)
        ben.post("/v1/caption", mapOf("text" to sealed, "cseq" to 1, "age_ms" to 0, "dur_ms" to 900))
        s.until("Ben Best: Morning all")
        runBlocking { engine.sendCaptions(listOf(CallEngine.CaptionOut("Hi Ben", engine.nextCaptionSeq(), 0, 600))) }
        val heard = ben.await { it["type"] == "caption" }["text"] as String
        val annKey = E2EECrypto.unwrap(data("e2ee_key")["key"] as String, pair.private, annEpk, E2EECrypto.wrapInfo("vault", stay, annPeer, ben.peer, 0))
        assertEquals("Hi Ben", CaptionV3.open(heard, annKey, "vault", stay, annPeer, annPeer, "ann@example.org"))
    }

    @Test
    fun aLargeEncryptedCallGoesToTheMediaServer() {
        callRelay.settings("townhall", e2ee = true, large = true)
        // The system's call stack owns the audio, as on a phone with it (LiveKit's own audio handling needs a library
        // that is not served here).
        CallSystemHooks.telecom = object : CallTelecomAudio {
            override val ownsAudio = true
            override val inCall = true
            override val endpoints = MutableStateFlow(emptyList<CallEndpointInfo>())
            override val current = MutableStateFlow<CallEndpointInfo?>(null)
            override fun requestEndpoint(id: String) {}
            override fun willJoin(room: String) {}
            override fun joined(room: String) {}
            override fun left(room: String) {}
        }
        val (s, _) = annAndBen("townhall")
        assertEquals("sfu", stage.media.value)
        // Its media are sealed with frame keys, and no media server runs here: the connect is where it ends.
        s.until("Could not reach the media server for this large call")
        assertTrue(CallE2EE.shared.canPublish)
    }

    @Test
    fun theTeamBackgroundIsChosenAndThenRequired() {
        // A domain of its own, so that the organization's policy covers no other test's people.
        engine.context = ctx
        val ann = signedIn("Ann Able", "ann@teams.example").also { engine.model = it }
        // The policy book takes the phone's root, as the e2ee engine's attach at sign-in has it do.
        OrgPolicyBook.shared.attach(ann)
        runBlocking { engine.join("standup") }
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val sha = callRelay.background(jpeg, "blur", "allow", "teams", listOf("teams.example"), listOf("ann@teams.example"))!!
        val s = show { CallBackgroundPicker() }
        s.until("Team background")
        until { CallBackgroundLibrary.shared.hasTeam(sha) }
        s.click("Team background")
        assertEquals(CallBackground.team, stage.effectiveBackground)
        s.click("None")
        assertEquals(CallBackground.none, stage.effectiveBackground)

        // Now required: the team image for everyone, and the picker says who set it.
        callRelay.background(jpeg, "team", "refuse", "teams", listOf("teams.example"), listOf("ann@teams.example"))
        s.until("Set by Example Org")
        s.click("None")
        assertEquals(CallBackground.team, stage.effectiveBackground)
        // The book is one per process: it speaks for a phone of example.org again, which no policy covers.
        OrgPolicyBook.shared.attach(signedIn("Ben Best", "ben@example.org"))
    }

    @Test
    @Config(qualifiers = "w411dp-h2400dp") // every row of the voices list laid out
    fun anElevenLabsVoiceIsListedAndReadsAloud() = StandInElevenLabs().use { eleven ->
        Defaults.standard[CaptionService.elevenStandInKey] = eleven.url
        ElevenLabsKey.save(eleven.key)
        // The phone's player plays the audio it is given: 16-bit 16 kHz mono after a 44-byte header.
        val audio = File(ctx.cacheDir, "eleven-read.mp3")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(((audio.length() - 44) / 32).toInt(), 0) }
        val ann = signedIn("Ann Able", "ann@example.org")
        signedIn("Ben Best", "ben@example.org")
        // A caption service of the settings screen alone: no call's captions are read before the test sentence.
        CaptionService.install(CaptionService(ctx))
        val spoken = ArrayList<Boolean>()
        CaptionService.shared.onSpoken = { _, done, _ -> spoken += done }
        val s = show { VoicesView(ann, CaptionService.shared, CatchUpService.shared) }
        s.until("Ann Able", "Phone voice")
        // Ann's own row comes first: her voice is Bram, and her test sentence is read in it.
        s.click("Phone voice")
        clickTop("Bram")
        assertEquals("v-bram", CaptionService.shared.voiceMap.value["ann@example.org"])
        s.click("Test voice")
        // The player ends when the audio has played: the main looper's clock runs on meanwhile.
        until {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            spoken.isNotEmpty() || CaptionService.shared.status.value.startsWith("ElevenLabs failed")
        }
        assertEquals(CaptionService.shared.status.value, listOf(true), spoken)
        assertEquals("RIFF", audio.readBytes().decodeToString(0, 4))
    }
}
