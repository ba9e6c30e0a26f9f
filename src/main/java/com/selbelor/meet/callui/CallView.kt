/*
 * Draws the call screen over the app while the engine reports a joined call: a full-screen dialog
 * holds either the lobby wait or the call view, and a hidden flag swaps it for a strip that leads
 * back. The call view collects state flows from the engine and from shared singletons such as
 * CallStage.shared, RemoteControl.shared, CatchUpService.shared, CaptionTranslator.shared and
 * ScreenShare.shared, and keeps its own flags for which sheet, panel or overlay is open. The
 * control bar never sets those flags itself; it calls lambdas that CallView passes down. The stage
 * picks one layout in a fixed order: a presented screen, a phone stay, an empty-room line, a
 * focused person above a strip, or a grid. Sheets draw last, over everything else.
 */
package com.selbelor.meet.callui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.StopScreenShare
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selbelor.meet.call.CallBoard
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.CallSpotlight
import com.selbelor.meet.call.CallStage
import com.selbelor.meet.call.ChatLine
import com.selbelor.meet.call.ControlRules
import com.selbelor.meet.call.LinkLevel
import com.selbelor.meet.call.LinkMode
import com.selbelor.meet.call.MeetingsCallEngine
import com.selbelor.meet.call.RemoteControl
import com.selbelor.meet.captions.CaptionService
import com.selbelor.meet.captions.CaptionTranslationHost
import com.selbelor.meet.captions.CaptionTranslator
import com.selbelor.meet.captions.CatchUpService
import com.selbelor.meet.chat.ChatPollComposer
import com.selbelor.meet.chat.ChatTranslateRules
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.core.str
import com.selbelor.meet.files.FileTransfer
import com.selbelor.meet.lucidAccent
import com.selbelor.meet.notes.PickerRow
import java.time.Instant
import kotlin.math.ceil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/*
 * The call screen: it covers the app while a call is joined. The stage shows the people (a grid,
 * or one person large with the others in a strip), what is presented, the phone stay or the
 * whiteboard; over it the room and time, the encryption line, the lobby, the breakout rooms and
 * catching up; under it the captions and the controls. The sheets (chat, people, breakout rooms
 * and the rest of CallSheet) open over it. The fixed labels come from
 * ComposableSingletonsCallView and ComposableSingletonsCallStageViews.
 */

/**
 * Shows the call screen over the app while [engine] is in a call. Hidden, the call goes on and
 * a strip at the top leads back to it. The screen-share consent and the caption translator run
 * here for the whole life of the app.
 */
@Composable
fun CallViewCover(engine: CallEngine, model: MeetModel) {
    // These two run before the joined and hidden checks, so they are composed on every pass of the
    // cover, whether or not a call is joined or the call screen is hidden.
    ScreenShareConsent()
    CaptionTranslationHost()
    val joined by engine.joined.collectAsState()
    val room by engine.room.collectAsState()
    // The effect keys on both joined and room, so changing room while joined, such as moving into
    // a breakout room, also clears hidden and brings the call screen back.
    var hidden by remember { mutableStateOf(false) }
    // Each new call opens on the call screen.
    LaunchedEffect(joined, room) { if (joined) hidden = false }
    // When no call is joined, nothing is drawn; hidden keeps whatever value it had until the
    // effect above clears it on the next join.
    if (!joined) return
    // While hidden, only the strip is drawn; the dialog is left out of composition, so everything
    // remembered inside CallView starts fresh when the screen comes back.
    if (hidden) {
        ReturnToCall(engine) { hidden = false }
        return
    }
    // With the platform width off and decorFitsSystemWindows false, the content can fill the whole
    // window; the inner screens add safeDrawingPadding themselves. A tap outside never dismisses,
    // and any other dismiss request only sets hidden, so the call keeps running.
    Dialog(
        onDismissRequest = { hidden = true },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
            dismissOnClickOutside = false,
        ),
    ) {
        // Only the exact value "lobby" shows the wait; any other link value shows the full call
        // screen, whose hide action sets the same hidden flag as a dialog dismiss.
        val link by engine.link.collectAsState()
        // A guest the host has not let in yet waits in the lobby, and may leave it.
        if (link == "lobby") LobbyWait(engine) else CallView(engine, model) { hidden = true }
    }
}

/** The wait in the lobby until the host lets this phone in. */
@Composable
private fun LobbyWait(engine: CallEngine) {
    // The scope belongs to this composable, so a leave launched from it is cancelled if the lobby
    // screen leaves composition while the call is still in progress.
    val scope = rememberCoroutineScope()
    // The column fills the black screen inside the system insets and centres its items vertically
    // with 16dp between them.
    Column(
        Modifier.fillMaxSize().background(Color.Black).safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The spinner is indeterminate because the code has no measure of how long the wait will
        // be.
        androidx.compose.material3.CircularProgressIndicator(color = Color.White)
        Text("Waiting for the host to let you in", color = Color.White, style = MaterialTheme.typography.titleMedium)
        Text("The host has been told that you are here.", color = Color.White.copy(alpha = 0.7f))
        // The leave is launched in the scope, so the click handler itself stays non-suspending.
        OutlinedButton(onClick = { scope.launch { leaveLobby(engine) } }) { Text("Leave", color = Color.White) }
    }
}

/** The strip over the app while the call screen is hidden: back to the call, or leave it. */
@Composable
private fun ReturnToCall(engine: CallEngine, show: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The order of the modifiers matters here. safeDrawingPadding comes before background, so the
    // green starts inside the insets. clickable comes before the inner padding, so the padded area
    // also counts as part of the tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .safeDrawingPadding()
            .background(callGreen.copy(alpha = 0.9f))
            .clickable(onClick = show)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the banner whatever width is left once the two buttons have been
        // measured.
        Box(Modifier.weight(1f)) { CallBanner(engine) }
        TextButton(onClick = show) { Text("Return", color = Color.White) }
        // The leave runs in this strip's scope; a tap anywhere else on the row calls show instead.
        TextButton(onClick = { scope.launch { leaveCall(engine) } }) { LeaveCallButtonLabel() }
    }
}

/** The activity behind a context, for its window. */
private fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/** The call screen itself; [onHide] leaves the call running and shows the app. */
@Composable
internal fun CallView(engine: CallEngine, model: MeetModel, onHide: () -> Unit) {
    // The context serves two purposes: finding the activity window for the keep-on flag, and
    // looking up the accessibility service.
    val context = LocalContext.current
    val stage = CallStage.shared
    val phoneStay by stage.phone.collectAsState()
    val room by engine.room.collectAsState()
    val notice by engine.notice.collectAsState()
    val controlling by RemoteControl.shared.controlling.collectAsState()
    // The holder returns the same board on every recomposition and for every later call, so the
    // board's state outlives this screen.
    val board = CallBoardHolder.board(engine)
    val activeBy by board.activeBy.collectAsState()
    // Null means no full sheet is open. This flag and the ones below are remembered here, so all
    // of them reset whenever CallView leaves composition, for example when the screen is hidden or
    // the lobby is shown.
    var sheet by remember { mutableStateOf<CallSheet?>(null) }
    var boardShown by remember { mutableStateOf(false) }
    var nerds by remember { mutableStateOf(false) }
    var captionsShown by remember { mutableStateOf(false) }
    // The pinned flag starts out true, so the caption strip appears as soon as any caption exists,
    // until the user unpins it in the captions sheet.
    var captionsPinned by remember { mutableStateOf(true) }
    var catchUpShown by remember { mutableStateOf(false) }
    var sharePicker by remember { mutableStateOf(false) }
    // An empty string means no error line is shown. Child callbacks set the text through failed,
    // and the effect at the bottom clears it again.
    var error by remember { mutableStateOf("") }

    // The screen stays on for the length of the call.
    DisposableEffect(Unit) {
        // The window is null when no Activity turns up along the chain of context wrappers; the
        // flag is then skipped, and ClearWindowFlag receives null.
        val window = context.activity()?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // DisposableEffect needs its block to end in a disposable result; ClearWindowFlag builds
        // that result from the same window, and it runs when CallView leaves composition. Keyed on
        // Unit, the effect runs once per entry.
        ClearWindowFlag(window)
    }
    // With TalkBack on, new captions are announced as they come.
    val accessibility = remember { context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager }
    // This starts from the current touch-exploration state, and the listener below keeps it
    // current afterwards.
    var talkBack by remember { mutableStateOf(accessibility.isTouchExplorationEnabled) }
    DisposableEffect(accessibility) {
        // The listener writes the new state straight into talkBack, which recomposes CaptionStrip
        // with the matching announce value.
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { talkBack = it }
        accessibility.addTouchExplorationStateChangeListener(listener)
        // The effect's disposable result is built from the same manager and listener. Because the
        // manager is remembered, the key never changes and the listener is registered only once.
        TouchExplorationDisposable(accessibility, listener)
    }
    // A new room (a breakout room, say) starts from its own board.
    LaunchedEffect(board, room) {
        // The board is reset with the engine before load runs. On the very first call the holder
        // has already reset a new board, so it is reset twice before its first load.
        board.reset(engine)
        board.load()
    }

    // Later children of this Box draw above earlier ones, so the overlays after the column, and
    // the sheet last of all, sit on top of the stage and controls.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // These insets keep the bars and controls clear of the system bars, which the dialog does
        // not avoid by itself.
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            CallTopBar(engine, onHide)
            E2EEBanner()
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { PhoneNotice(stage) }
            // An empty notice draws nothing and takes up no height.
            if (notice.isNotEmpty()) {
                Text(notice, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp))
            }
            Column(Modifier.padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                LobbyNotice(stage) { sheet = CallSheet.people }
                BreakoutBanner(engine, stage)
                CatchUpBar(CatchUpService.shared)
                // The chip shows only when someone is active and the board is not already on
                // screen. The ?: "" fallback is needed because a delegated property cannot be
                // smart cast after the null check.
                if (activeBy != null && !boardShown) {
                    // stage.name turns the active peer id into a display name, and BoardChip then
                    // compares that name to "Someone".
                    BoardChip(stage.name(activeBy ?: ""), open = { boardShown = true }, dismiss = { board.dismissChip() })
                }
            }
            // The weight gives the stage area all the height left between the top rows and the
            // captions and controls.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The first matching case wins: remote control over the board, and the board over
                // the stage. If both are set, the board stays set and comes back when control
                // ends.
                when {
                    controlling -> RemoteControlScreen(engine)
                    boardShown -> CallBoardScreen(board) { boardShown = false }
                    else -> CallStageArea(engine, model, phoneStay)
                }
            }
            // This flag is toggled only from the captions sheet; the strip itself draws nothing
            // when there are no captions.
            if (captionsPinned) CaptionStrip(engine, talkBack)
            if (error.isNotEmpty()) {
                Text(error, color = callRed, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp))
            }
            // Each callback only sets one of the flags above, so every open and close decision
            // stays in this composable.
            CallControls(
                engine, model,
                openSheet = { sheet = it },
                openBoard = { boardShown = true },
                openCaptions = { captionsShown = true },
                openCatchUp = { catchUpShown = true },
                openShare = { sharePicker = true },
                toggleNerds = { nerds = !nerds },
                failed = { error = it },
            )
        }
        // The overlay sits 64dp below the top of the Box, the same offset the toast uses.
        if (nerds) {
            Box(Modifier.align(Alignment.TopStart).padding(top = 64.dp, start = 8.dp, end = 8.dp)) {
                NerdOverlay(engine) { nerds = false }
            }
        }
        // The toast is always composed and decides for itself when to show.
        StageToastView(Modifier.align(Alignment.TopCenter).padding(top = 64.dp))
        // Consent is always composed; it draws nothing until an unanswered recording request
        // arrives.
        RecordingConsent(engine, Modifier.align(Alignment.BottomCenter))
        // The three bottom panels share the same bottom-centre spot. If more than one flag is set,
        // they stack, and the later panel in this order draws over the earlier ones.
        if (sharePicker) {
            Panel(Modifier.align(Alignment.BottomCenter)) {
                ScreenSharePicker(engine, failed = { error = it }) { sharePicker = false }
            }
        }
        if (captionsShown) {
            Panel(Modifier.align(Alignment.BottomCenter)) {
                CaptionsSheet(engine, captionsPinned, pin = { captionsPinned = it }) { captionsShown = false }
            }
        }
        if (catchUpShown) {
            Panel(Modifier.align(Alignment.BottomCenter)) {
                CatchUpSheet(CatchUpService.shared) { catchUpShown = false }
            }
        }
        // A sheet is drawn last, so it covers the stage, the controls and every panel. The back
        // handler exists only while a sheet is open.
        sheet?.let { open ->
            BackHandler { sheet = null }
            Surface(Modifier.fillMaxSize().safeDrawingPadding()) {
                // openSheet lets one sheet replace itself with another without first closing to
                // the stage.
                CallSheetContent(open, engine, model, room, openSheet = { sheet = it }) { sheet = null }
            }
        }
    }
    // An error line goes away after a while.
    LaunchedEffect(error) {
        // Keyed on the message, a new error cancels the running wait and starts a fresh one. An
        // error at 0 s followed by another at 4 s leaves a line until 10 s. Clearing to "" reruns
        // the effect, which then does nothing.
        if (error.isNotEmpty()) {
            delay(6_000)
            error = ""
        }
    }
}

/**
 * The whiteboard of the call. The call screen makes it; the stage hands it the room's board
 * events while it is set there, also while the screen is hidden.
 */
internal object CallBoardHolder {
    /**
     * The board is null until the first call to board(); after that it is kept for the life of the
     * process.
     */
    private var board: CallBoard? = null

    /**
     * Once a board exists, later calls return it without a reset and ignore their engine. On
     * creation it is reset, stored and then handed to the stage, so the stage sees a board already
     * reset.
     */
    fun board(engine: CallEngine): CallBoard =
        board ?: CallBoard().also {
            it.reset(engine)
            board = it
            CallStage.shared.board = it
        }
}

/** A panel over the bottom of the call screen. */
@Composable
private fun Panel(modifier: Modifier, content: @Composable () -> Unit) {
    // The panel is full width with rounded top corners only, and it grows to fit its content up to
    // 560dp, past which it stops.
    Surface(
        modifier.fillMaxWidth().heightIn(max = 560.dp),
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        tonalElevation = 6.dp,
    ) { content() }
}

/** The room, how long the call has run and how many are in it, recording, and hiding the screen. */
@Composable
private fun CallTopBar(engine: CallEngine, onHide: () -> Unit) {
    // This value is read but never stored. The read subscribes the bar to stage changes, so
    // currentBreakoutRoom, which is not collected here, refreshes when the stage state changes.
    val stage = CallStage.shared
    stage.stage.collectAsState().value
    val room by engine.room.collectAsState()
    val peers by engine.peers.collectAsState()
    val sfuPeople by stage.sfu.participants.collectAsState()
    val media by stage.media.collectAsState()
    val joinedAt by engine.joinedAt.collectAsState()
    val recording by engine.recording.collectAsState()
    val level by engine.level.collectAsState()
    // The ticking value is in epoch milliseconds, as its use with Instant.ofEpochMilli shows, and
    // it drives the duration shown.
    val now = rememberTick()
    // The count adds one for this phone to either the SFU participants or the mesh peers,
    // depending on the media mode. In SFU mode with 3 participants, the bar reads "4 in the call".
    val count = (if (media == "sfu") sfuPeople.size else peers.size) + 1
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onHide) { Icon(Icons.Filled.KeyboardArrowDown, "Hide the call", tint = Color.White) }
        Column(Modifier.weight(1f)) {
            // A breakout room's name takes the place of the main room while one is current.
            Text(stage.currentBreakoutRoom?.name ?: room, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // A null joinedAt is handed to CallFormat.duration as a null start. The link level's
            // words are added only when the level is below full.
            Text(
                "$count in the call, ${CallFormat.duration(joinedAt?.let(Instant::ofEpochMilli), Instant.ofEpochMilli(now))}" +
                    if (level != LinkLevel.full) ", ${level.words}" else "",
                color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp,
            )
        }
        // Any non-empty recording value shows the badge; its content is never displayed.
        if (recording.isNotEmpty()) {
            Text(
                "REC",
                modifier = Modifier.background(callRed, RoundedCornerShape(50)).padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** For the host, a line over the call while people wait in the lobby; a tap opens the people sheet. */
@Composable
private fun LobbyNotice(stage: CallStage, open: () -> Unit) {
    val state by stage.stage.collectAsState()
    val scope = rememberCoroutineScope()
    // The scope is created before this early return, so its call order stays the same on every
    // pass. Non-hosts and an empty lobby draw nothing.
    if (state.lobby.isEmpty() || !stage.isHost()) return
    Row(
        Modifier.fillMaxWidth().background(Color(0xFFFF9500), RoundedCornerShape(12.dp)).clickable(onClick = open).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With one person waiting, their name is shown; with two or more, only the count.
        Text(
            if (state.lobby.size == 1) "${state.lobby[0].name} is waiting to join" else "${state.lobby.size} people are waiting to join",
            color = Color.Black, modifier = Modifier.weight(1f),
        )
        if (state.lobby.size == 1) {
            // The lobby list captured at this composition goes to the admit call along with the
            // stage.
            TextButton(onClick = { scope.launch { admitFirstLobbyEntry(stage, state.lobby) } }, content = ComposableSingletonsCallStageViews.admitText)
        } else {
            TextButton(onClick = { scope.launch { admitAllGuests(stage) } }, content = ComposableSingletonsCallStageViews.admitAllText)
        }
    }
}

/** Says that the whiteboard changed while it was closed, and by whom. */
@Composable
private fun BoardChip(by: String, open: () -> Unit, dismiss: () -> Unit) {
    // clickable comes before the start padding, so the padded edge is tappable too; the close
    // button handles its own taps.
    Row(
        Modifier.background(lucidAccent.copy(alpha = 0.85f), RoundedCornerShape(50)).clickable(onClick = open).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A name of exactly "Someone" gets the neutral wording instead of a name.
        Text(if (by == "Someone") "The whiteboard changed" else "$by is drawing on the whiteboard", color = Color.White, fontSize = 13.sp)
        IconButton(onClick = dismiss, content = ComposableSingletonsCallStageViews.closeMessageIcon)
    }
}

/**
 * The stage: what is presented, a phone stay, or the people. A pinned or spotlighted person
 * shows large with the others in a strip; otherwise everyone shares a grid. This phone's own
 * picture sits in a corner.
 */
@Composable
private fun CallStageArea(engine: CallEngine, model: MeetModel, phoneStay: com.selbelor.meet.core.PhoneStay?) {
    val stage = CallStage.shared
    val state by stage.stage.collectAsState()
    val media by stage.media.collectAsState()
    val peers by engine.peers.collectAsState()
    val sfuPeople by stage.sfu.participants.collectAsState()
    val meshSpeaker by engine.speaker.collectAsState()
    val sfuSpeaker by stage.sfu.speaker.collectAsState()
    val pinned by engine.pinned.collectAsState()
    // Both media modes wrap their people in Tile, so the layouts below do not depend on the mode.
    val tiles: List<Tile> = if (media == "sfu") sfuPeople.map { Tile.Sfu(it) } else peers.map { Tile.Mesh(it) }
    // CallSpotlight.strip receives the tile ids and the spotlight. The next line looks each
    // returned id back up, so ordered follows the order of ids, and mapNotNull drops any id that
    // has no tile.
    val ids = CallSpotlight.strip(tiles.map { it.id }, state.spotlight)
    val ordered = ids.mapNotNull { id -> tiles.firstOrNull { it.id == id } }
    val speaker = if (media == "sfu") sfuSpeaker else meshSpeaker
    // rememberUpdatedState keeps a single State object whose value is replaced on every pass, so
    // content that holds the object reads the latest pin and speaker. An empty string stands for
    // none.
    val pinnedState = rememberUpdatedState(pinned ?: "")
    val speakerState = rememberUpdatedState(speaker ?: "")
    // The pin action writes whatever id it is given straight into engine.pinned; the tap handler
    // below is the one that toggles.
    val actions = TileActions(
        togglePin = { engine.pinned.value = it },
        pinned = pinned,
        presenterPeer = state.presenter?.peer,
    )
    // A tap on the pinned tile unpins it, and a tap on any other tile pins that one. With "a"
    // pinned, tapping "a" sets null and tapping "b" sets "b".
    val onTap: (String) -> Unit = { id -> engine.pinned.value = if (pinned == id) null else id }
    // The presenter's screen, read so the stage switches as soon as it arrives or ends.
    val presenter = state.presenter?.peer
    val meshScreen = engine.peer(presenter ?: "")?.screenTrack?.collectAsState()?.value
    val sfuScreen = sfuPeople.firstOrNull { it.id == presenter }?.screen?.collectAsState()?.value
    // The presenter counts only when a screen exists for the current media mode. In SFU mode, a
    // presenter with a mesh track but no SFU screen gives null, and the layout falls through.
    val presenting = presenter?.takeIf { if (media == "sfu") sfuScreen != null else meshScreen != null }

    Box(Modifier.fillMaxSize().padding(6.dp)) {
        when {
            // Once presenting is set, it outranks the phone stay, the empty room and every people
            // layout.
            presenting != null -> Presentation(engine, presenting, Modifier.fillMaxSize())
            tiles.isEmpty() && phoneStay != null -> PhoneStage(phoneStay)
            tiles.isEmpty() -> Text(
                "Waiting for others to join ${engine.room.value}",
                color = Color.White.copy(alpha = 0.7f), modifier = Modifier.align(Alignment.Center),
            )
            // The focus layout is used when a spotlight is active, or when the pinned id is
            // actually among the stage ids; a pin on someone not on stage falls through to the
            // grid.
            CallSpotlight.active(ids, state.spotlight) || (pinned != null && pinned in ids) -> {
                // CallSpotlight.focus chooses from the spotlight, the pin and the speaker. If no
                // tile matches the result, the large area draws nothing and every tile goes into
                // the strip.
                val focus = CallSpotlight.focus(ids, state.spotlight, pinned, speaker)
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    ordered.firstOrNull { it.id == focus }?.let { big ->
                        Box(Modifier.weight(1f).fillMaxWidth()) {
                            // A tap on the large tile runs the same toggle, so tapping a pinned
                            // focus unpins it.
                            TileMenuBox(big.id, actions, onTap = { onTap(big.id) }, modifier = Modifier.fillMaxSize()) {
                                TileView(engine, big, showControls = true, pinnedKey = pinnedState.value, speakingKey = speakerState.value)
                            }
                        }
                    }
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Keying by id keeps each small tile's state with its person when the
                        // order changes.
                        items(ordered.filter { it.id != focus }, key = { it.id }) { t ->
                            TileMenuBox(t.id, actions, onTap = { onTap(t.id) }, modifier = Modifier.size(width = 120.dp, height = 90.dp)) {
                                TileView(engine, t, showControls = false, pinnedKey = pinnedState.value, speakingKey = speakerState.value)
                            }
                        }
                    }
                }
            }
            else -> BoxWithConstraints(Modifier.fillMaxSize()) {
                // Zero or one tile gets one column, and more get two. Five tiles give 2 columns
                // and rows = ceil(2.5) = 3. With no tiles, rows would be 0, so the
                // coerceAtLeast(1) keeps the division below from using zero.
                val columns = if (ordered.size <= 1) 1 else 2
                val rows = ceil(ordered.size / columns.toDouble()).toInt().coerceAtLeast(1)
                // The cells share the height, but never shrink below a readable tile.
                val height = maxOf(120f, maxHeight.value / rows - 6f)
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each cell is keyed by the tile's id and spans one column. galleryItemContent
                    // builds the cells from ordered, actions, onTap, height and the two updated
                    // states.
                    items(
                        count = ordered.size,
                        key = ItemKeyAt<Tile>({ it.id }, ordered),
                        span = ItemSpanAt<Tile>({ GridItemSpan(1) }, ordered),
                        contentType = ItemContentTypeAt<Tile>(NoItemKey, ordered),
                        itemContent = galleryItemContent(ordered, actions, onTap, height, engine, pinnedState, speakerState),
                    )
                }
            }
        }
        // The self tile comes after the when, so it draws over every layout, including a
        // presentation.
        SelfTile(engine, model, Modifier.align(Alignment.BottomEnd))
    }
}

/**
 * The presented screen, large, with the presenter's name; a viewer may ask to control it.
 */
@Composable
private fun Presentation(engine: CallEngine, presenter: String, modifier: Modifier) {
    val stage = CallStage.shared
    val media by stage.media.collectAsState()
    // This value is read but never stored, so changes to the stage state, such as a presenter's
    // name, recompose this view.
    stage.stage.collectAsState().value
    val remote = RemoteControl.shared
    Box(modifier) {
        if (media == "sfu") {
            // Participants are read through .value, not collected, so this lookup refreshes with
            // the recompositions that media and the stage state cause. In SFU mode no presenter
            // label is drawn.
            stage.sfu.participants.value.firstOrNull { it.id == presenter }?.let { SfuScreen(it, Modifier.fillMaxSize()) }
        } else {
            val peer = engine.peer(presenter)
            val track = peer?.screenTrack?.collectAsState()?.value
            if (track != null) VideoView(track, Modifier.fillMaxSize())
            Text(
                "${stage.name(presenter)} is presenting",
                modifier = Modifier.align(Alignment.BottomStart).padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape).padding(6.dp),
                color = Color.White, fontSize = 12.sp,
            )
        }
        // The mode is read as a plain property. none hides the button; any other mode gives both
        // the label and the action that perform receives.
        val mode = remote.mode
        if (mode != ControlRules.Mode.none) {
            FilledTonalButtonRow(Modifier.align(Alignment.TopEnd).padding(8.dp), ControlRules.words(mode)) { remote.perform(mode) }
        }
    }
}

@Composable
private fun FilledTonalButtonRow(modifier: Modifier, label: String, onClick: () -> Unit) {
    // The button is made up of the mouse icon, a 6dp gap and the label.
    androidx.compose.material3.FilledTonalButton(onClick = onClick, modifier = modifier) {
        CaptionsSheetMouseIcon()
        Spacer(Modifier.width(6.dp))
        Text(label)
    }
}

/** This phone's own picture: the camera while it is on, else the initials, and the muted mark. */
@Composable
private fun SelfTile(engine: CallEngine, model: MeetModel, modifier: Modifier) {
    val cameraOn by engine.cameraOn.collectAsState()
    val track by engine.localCameraTrack.collectAsState()
    val muted by engine.muted.collectAsState()
    val me by model.identity.collectAsState()
    // With no identity yet, the initials are computed from an empty name.
    val name = me?.name ?: ""
    Box(
        modifier.padding(6.dp).size(width = 96.dp, height = 128.dp)
            .background(Color(0.2f, 0.2f, 0.2f), RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        val video = track
        // Copying to a local val allows a smart cast, since the delegated track cannot be smart
        // cast after a null check.
        if (cameraOn && video != null) {
            // Only this phone's own camera is mirrored, and it fills the whole tile.
            VideoView(video, Modifier.fillMaxSize(), mirror = true, fill = true)
        } else {
            Text(CallFormat.initials(name), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        }
        Row(
            Modifier.align(Alignment.BottomStart).padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (muted) Icon(Icons.Filled.MicOff, "Muted", Modifier.size(12.dp), tint = Color.Red)
            Text("You", color = Color.White, fontSize = 11.sp)
        }
    }
}

/**
 * The last captions under the stage, translated when a target language is set. With TalkBack on
 * they are announced as they come.
 */
@Composable
private fun CaptionStrip(engine: CallEngine, announce: Boolean) {
    val lines by engine.lines.collectAsState()
    val translator = CaptionTranslator.shared
    // Only lines of kind "caption" count, and only the last two are kept. From five captions mixed
    // with chat lines, the strip shows the fourth and fifth. With none, the strip is skipped and
    // takes no height.
    val last = lines.filter { it.kind == "caption" }.takeLast(2)
    if (last.isEmpty()) return
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
            .padding(6.dp)
            .then(if (announce) Modifier.semantics { liveRegion = LiveRegionMode.Polite } else Modifier),
    ) {
        for (line in last) CaptionLine(line, translator)
    }
}

@Composable
private fun CaptionLine(line: ChatLine, translator: CaptionTranslator) {
    // Read here, so that the line follows its translation and the translator's clock even when the strip's own arguments are unchanged.
    translator.version.collectAsState().value
    translator.showOriginal.collectAsState().value
    translator.now.collectAsState().value
    // A null text means the translation is still pending; the line then shows a placeholder in
    // dimmer white.
    val text = translator.text(MeetingsCallEngine.Line(line))
    Text(
        "${line.name}: ${text ?: "Translating..."}",
        color = if (text != null) Color.White else Color.White.copy(alpha = 0.6f),
        fontSize = 14.sp,
    )
}

/**
 * Captions in this call: what this phone hears of its user, the captions said so far (held
 * still while paused), the language they are translated to, and pinning them under the stage.
 */
@Composable
private fun CaptionsSheet(engine: CallEngine, pinned: Boolean, pin: (Boolean) -> Unit, onDismiss: () -> Unit) {
    val lines by engine.lines.collectAsState()
    val captions = CaptionService.shared
    val status by captions.status.collectAsState()
    val live by captions.live.collectAsState()
    val translator = CaptionTranslator.shared
    val target by translator.target.collectAsState()
    val languages by translator.languages.collectAsState()
    translator.version.collectAsState().value
    // Null means the list is live; a list here is the snapshot taken when the user paused.
    var paused by remember { mutableStateOf<List<ChatLine>?>(null) }
    // The language list is requested once each time the sheet opens.
    LaunchedEffect(Unit) { translator.loadLanguages() }
    // While paused, new captions still arrive in engine.lines but are not shown until the user
    // goes back to live.
    val shown = paused ?: lines.filter { it.kind == "caption" }
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Captions", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            IconButton(onClick = { pin(!pinned) }) {
                Box(Modifier.background(if (pinned) lucidAccent.copy(alpha = 0.3f) else Color.Transparent, CircleShape).padding(4.dp)) {
                    CaptionsSheetPushPinIcon()
                }
            }
            if (paused == null) {
                // Pausing stores exactly the list on screen at that moment.
                TextButton(onClick = { paused = shown }) { CaptionsSheetPauseButtonLabelRow() }
            } else {
                TextButton(onClick = { paused = null }) { CaptionsSheetLiveButtonLabelRow() }
            }
            TextButton(onClick = onDismiss) { CaptionsSheetDoneTextButtonLabelRow() }
        }
        // What this phone is hearing right now takes precedence over the service status line.
        Text(if (live.isNotEmpty()) "You: $live" else status, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        // The empty code is offered as Off, and the chosen code, empty or not, goes to setTarget.
        PickerRow(
            "Translate to",
            target,
            listOf("" to "Off") + languages.map { it to ChatTranslateRules.languageName(it) },
        ) { translator.setTarget(it) }
        HorizontalDivider()
        if (shown.isEmpty()) {
            Text("No captions yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
            // Each line asks the translator for its own text, and the read of version above makes
            // the list follow new translations.
            items(shown, key = { it.id }) { line ->
                val text = translator.text(MeetingsCallEngine.Line(line))
                Column(Modifier.padding(vertical = 3.dp)) {
                    Text("${line.name} said", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(text ?: "Translating...")
                }
            }
        }
    }
}

/**
 * Asks for this user's consent when someone wants to record the call. Nothing is recorded of
 * anyone who has not consented; declining before being let in leaves the call.
 */
@Composable
private fun RecordingConsent(engine: CallEngine, modifier: Modifier) {
    val requests by engine.recordingRequests.collectAsState()
    val busy by engine.recordingConsentBusy.collectAsState()
    val error by engine.recordingConsentError.collectAsState()
    val scope = rememberCoroutineScope()
    // The first request with no "accepted" entry is the one asked about. Once every request
    // carries an answer, nothing is drawn.
    val open = requests.firstOrNull { it["accepted"] == null } ?: return
    // A request without a request id cannot be answered, so nothing is shown for it.
    val id = str(open, "request") ?: return
    // The name in the request is used first; failing that, the peer's name from the stage, and
    // failing both, "Someone".
    val who = str(open, "name") ?: str(open, "peer")?.let { CallStage.shared.name(it) } ?: "Someone"
    Panel(modifier) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("$who wants to record this call", style = MaterialTheme.typography.titleMedium)
            Text(
                "Your voice and captions are recorded only if you consent.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (error.isNotEmpty()) Text(error, color = callRed, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both answers are disabled while the engine reports a consent call in progress,
                // so only one answer is sent at a time.
                Button(onClick = { scope.launch { recordingConsentYes(engine, id) } }, enabled = !busy) {
                    ConsentSheetConsentButtonLabelRow()
                }
                OutlinedButton(onClick = { scope.launch { recordingConsentNo(engine, id) } }, enabled = !busy) {
                    Text("Decline")
                }
            }
        }
    }
}

/** Share the whole screen, or only this app, into the call. */
@Composable
private fun ScreenSharePicker(engine: CallEngine, failed: (String) -> Unit, onDismiss: () -> Unit) {
    val share = ScreenShare.shared
    val mode by share.mode.collectAsState()
    val waiting by share.waiting.collectAsState()
    // The two areas, the whole screen and this app, are turned through like tabs.
    var appOnly by remember { mutableStateOf(mode == ScreenShare.Mode.app) }
    // current is true when the tab shown is the area already being shared. Sharing the system
    // screen with the screen tab open gives true, which disables Share.
    val current = mode == (if (appOnly) ScreenShare.Mode.app else ScreenShare.Mode.system)
    Column(Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Share", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) { ScreenSharePickerDoneTextButtonLabelRow() }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each chevron is disabled at its own end, so the two tabs cannot be passed through in
            // a loop.
            IconButton(onClick = { appOnly = false }, enabled = appOnly) { ScreenSharePickerAreaTabChevronLeftIcon() }
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                if (appOnly) {
                    ScreenSharePickerShareThisAppOnlyIcon()
                    ScreenSharePickerShareThisAppOnlyTextRow()
                } else {
                    ScreenSharePickerShareScreenIcon()
                    ScreenSharePickerShareScreenTextRow()
                }
                // The area being shared now is marked.
                if (current) ScreenSharePickerSelectedCheckIcon()
            }
            IconButton(onClick = { appOnly = true }, enabled = !appOnly) { ScreenSharePickerAreaTabChevronRightIcon() }
        }
        // The picker closes right after the start call without waiting for it to finish; failures
        // arrive through failed as CallView's error line. Share is disabled while a start is
        // pending and for the area already being shared.
        Button(
            onClick = {
                if (appOnly) share.startInApp(engine, failed) else share.pickSystemBroadcast(engine, failed)
                onDismiss()
            },
            enabled = !waiting && !current,
        ) {
            ScreenSharePickerCheckIcon()
            Spacer(Modifier.width(6.dp))
            Text("Share")
        }
    }
}

/** The control bar: microphone, camera, share, chat, people, more, and leaving. */
@Composable
private fun CallControls(
    engine: CallEngine,
    model: MeetModel,
    openSheet: (CallSheet) -> Unit,
    openBoard: () -> Unit,
    openCaptions: () -> Unit,
    openCatchUp: () -> Unit,
    openShare: () -> Unit,
    toggleNerds: () -> Unit,
    failed: (String) -> Unit,
) {
    val stage = CallStage.shared
    val state by stage.stage.collectAsState()
    val phoneStay by stage.phone.collectAsState()
    val muted by engine.muted.collectAsState()
    val cameraOn by engine.cameraOn.collectAsState()
    val sharing by engine.sharing.collectAsState()
    val catchUpState by CatchUpService.shared.state.collectAsState()
    val lateHistory by engine.lateHistory.collectAsState()
    val linkMode by engine.mode.collectAsState()
    val audioOptions by engine.audioOptions.collectAsState()
    val audioCurrent by engine.audioCurrent.collectAsState()
    val phone by model.phone.collectAsState()
    val scope = rememberCoroutineScope()
    var more by remember { mutableStateOf(false) }
    // cameraPermissionAsked runs on every result, granted or not. A request for a permission that
    // is already granted returns granted without showing a dialog.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        engine.cameraPermissionAsked()
        if (granted) engine.startCamera() else failed("Allow the camera for Lucid Meet in Settings to send video.")
    }
    // The row scrolls sideways when the buttons are wider than the screen.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A highlighted button marks the state that needs attention: muted here, and camera off on
        // the next button.
        ControlButton(if (muted) Icons.Filled.MicOff else Icons.Filled.Mic, if (muted) "Unmute" else "Mute", active = muted) {
            engine.setMuted(!muted)
        }
        // Stopping the camera is immediate; starting always goes through the permission request
        // first.
        ControlButton(if (cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff, if (cameraOn) "Stop video" else "Start video", active = !cameraOn) {
            if (cameraOn) engine.stopCamera() else camera.launch(Manifest.permission.CAMERA)
        }
        // While sharing, this button stops the share directly instead of opening the picker.
        if (sharing) {
            ControlButton(Icons.Filled.StopScreenShare, "Stop sharing", active = true) { ScreenShare.shared.stop(engine) }
        } else {
            ControlButton(Icons.Filled.ScreenShare, "Share screen", onClick = openShare)
        }
        ControlButton(Icons.AutoMirrored.Filled.Chat, "Chat") { openSheet(CallSheet.chat) }
        ControlButton(Icons.Filled.Group, "People") { openSheet(CallSheet.people) }
        Box {
            ControlButton(Icons.Filled.MoreHoriz, "More") { more = true }
            DropdownMenu(expanded = more, onDismissRequest = { more = false }) {
                val close = { more = false }
                MoreItem("Reactions and hand", close) { openSheet(CallSheet.react) }
                MoreItem("Captions", close) { openCaptions() }
                if (catchUpState != CatchUpService.State.live) MoreItem("What I missed", close) { openCatchUp() }
                MoreItem("Whiteboard", close) { openBoard() }
                MoreItem("Ask about this meeting", close) { openSheet(CallSheet.notes) }
                MoreItem("Create a poll", close) { openSheet(CallSheet.poll) }
                if (stage.isHost()) {
                    MoreItem("Breakout rooms", close) { openSheet(CallSheet.breakout) }
                    MoreItem("Attendance report", close) { openSheet(CallSheet.attendance) }
                }
                MoreItem("Background", close) { openSheet(CallSheet.background) }
                // Keypad appears only during a phone stay, and adding a phone number only when the
                // phone model's out flag is set.
                if (phoneStay != null) MoreItem("Keypad", close) { openSheet(CallSheet.keypad) }
                if (phone.out) MoreItem("Add a phone number", close) { openSheet(CallSheet.phoneAdd) }
                MoreItem("Invite people", close) { openSheet(CallSheet.invite) }
                HorizontalDivider()
                // The current audio route and the current send mode are each marked with a check
                // mark before their name.
                for (option in audioOptions) {
                    MoreItem((if (option.id == audioCurrent) "✓ " else "") + option.name, close) { engine.chooseAudio(option.id) }
                }
                HorizontalDivider()
                for (m in LinkMode.entries) {
                    MoreItem((if (m == linkMode) "✓ " else "") + "Send: " + m.words, close) { engine.setMode(m) }
                }
                if (stage.isHost()) {
                    // The switch has no handler of its own, so a tap anywhere on the item closes
                    // the menu and sends the opposite of the current lateHistory.
                    DropdownMenuItem(
                        text = { Text("Late joiners see earlier chat") },
                        trailingIcon = { Switch(checked = lateHistory, onCheckedChange = null) },
                        onClick = { more = false; scope.launch { setLateJoiners(engine, !lateHistory, model) } },
                    )
                }
                MoreItem("Stats for nerds", close) { toggleNerds() }
            }
        }
        // The leave button's content is a fixed label from the singletons, set on the red colours.
        Button(
            onClick = { scope.launch { leaveCallFromControls(engine) } },
            colors = ButtonDefaults.buttonColors(containerColor = callRed),
            content = ComposableSingletonsCallStageViews.leaveContent,
        )
        // Raised hands show here too, so the host sees them without the people sheet.
        if (state.hands.isNotEmpty()) {
            Text("✋ ${state.hands.size}", color = Color.White)
        }
    }
}

/** One entry of the More menu; picking it closes the menu first. */
@Composable
private fun MoreItem(text: String, close: () -> Unit, action: () -> Unit) {
    // Closing runs before the action, so an action that opens a sheet or panel finds the menu
    // already closed.
    DropdownMenuItem(text = { Text(text) }, onClick = { close(); action() })
}

@Composable
private fun ControlButton(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, active: Boolean = false, onClick: () -> Unit) {
    // The active state swaps to a white container with black content; otherwise the default tonal
    // colours apply.
    FilledTonalIconButton(
        onClick = onClick,
        colors = if (active) androidx.compose.material3.IconButtonDefaults.filledTonalIconButtonColors(containerColor = Color.White, contentColor = Color.Black)
        else androidx.compose.material3.IconButtonDefaults.filledTonalIconButtonColors(),
    ) { Icon(icon, contentDescription = label) }
}

/** The sheet [open] over the call screen. */
@Composable
private fun CallSheetContent(
    open: CallSheet,
    engine: CallEngine,
    model: MeetModel,
    room: String,
    openSheet: (CallSheet) -> Unit,
    onDismiss: () -> Unit,
) {
    val stage = CallStage.shared
    // The when covers every CallSheet value, and each sheet is given onDismiss to clear the sheet.
    when (open) {
        CallSheet.chat -> RoomChatView(engine, model, FileTransfer.shared, CatchUpService.shared, onDismiss)
        CallSheet.people -> CallPeopleSheet(engine, model, openSheet, onDismiss)
        CallSheet.invite -> CallInviteSheet(engine, model, onDismiss)
        CallSheet.react -> ReactSheet(engine, onDismiss)
        CallSheet.breakout -> BreakoutHostSheet(engine, onDismiss)
        CallSheet.poll -> {
            // A null poll context shows the header and a note instead of the composer.
            val context = stage.pollContext()
            if (context == null) {
                SheetHeader("Create a poll", onDismiss)
                Text("Polls work once the call is joined.", Modifier.padding(16.dp))
            } else {
                ChatPollComposer(context = context, onCreated = { stage.pollCreated(it) }, onDismiss = onDismiss)
            }
        }
        CallSheet.notes -> Column(Modifier.fillMaxSize()) {
            SheetHeader("This meeting", onDismiss)
            Column(Modifier.padding(16.dp)) { AskMeetingSection() }
        }
        // The attendance report is given the current room and an empty string as its third
        // argument.
        CallSheet.attendance -> AttendanceReportScreen(model, room, "", onDismiss)
        CallSheet.background -> Box(Modifier.fillMaxSize()) {
            CallBackgroundPickerSection()
            // The picker's own bar has no close mark here; this one sits where it would be.
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopStart)) {
                Icon(Icons.Filled.Close, "Close")
            }
        }
        // The keypad takes its dismiss first and the stage second.
        CallSheet.keypad -> PhoneKeypad(onDismiss, stage)
        CallSheet.phoneAdd -> PhoneAddSheet(model, room, onDismiss)
    }
}

@Composable
private fun SheetHeader(title: String, onDismiss: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        TextButton(onClick = onDismiss, content = ComposableSingletonsCallStageViews.doneText)
    }
}

/** Invite people who are online into this call. */
@Composable
private fun CallInviteSheet(engine: CallEngine, model: MeetModel, onDismiss: () -> Unit) {
    val people by model.people.collectAsState()
    val room by engine.room.collectAsState()
    // Principals already in the call are collected into a set for the filter below.
    val here = CallStage.shared.people(engine).map { it.principal }.toSet()
    val scope = rememberCoroutineScope()
    // This set lives only while the sheet is open; reopening the sheet enables Invite for everyone
    // again.
    var invited by remember { mutableStateOf(emptySet<String>()) }
    var error by remember { mutableStateOf("") }
    // Only online people who are not already in the call and are not this user's own email are
    // listed.
    val online = people.filter { it.online && it.principal !in here && it.principal != model.identity.value?.email }
    Column(Modifier.fillMaxSize()) {
        SheetHeader("Invite people", onDismiss)
        if (online.isEmpty()) {
            Text("Nobody else is online right now.", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (error.isNotEmpty()) Text(error, Modifier.padding(horizontal = 16.dp), color = callRed, fontSize = 13.sp)
        LazyColumn {
            items(online, key = { it.principal }) { person ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(person.name)
                        Text(person.principal, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    TextButton(
                        onClick = {
                            scope.launch {
                                try {
                                    // A missing engine host is sent as an empty map. Only a
                                    // successful invite marks the person and clears the error; a
                                    // failure shows the exception's description.
                                    model.invite(listOf(person.principal), room, engine.host ?: emptyMap())
                                    invited = invited + person.principal
                                    error = ""
                                } catch (e: Exception) {
                                    error = e.localizedDescription
                                }
                            }
                        },
                        enabled = person.principal !in invited,
                    ) { Text(if (person.principal in invited) "Invited" else "Invite") }
                }
            }
        }
    }
}

/** Raise or lower my hand, or send an emoji into the room chat. */
@Composable
private fun ReactSheet(engine: CallEngine, onDismiss: () -> Unit) {
    val stage = CallStage.shared
    val state by stage.stage.collectAsState()
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf("") }
    // Whether this phone's hand is up decides both which action is sent and which label is shown.
    val up = state.handUp(stage.myPeer)
    Column(Modifier.fillMaxWidth()) {
        SheetHeader("Reactions", onDismiss)
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The sheet closes only after act returns.
            OutlinedButton(onClick = { scope.launch { stage.act(if (up) "hand_lower" else "hand_raise"); onDismiss() } }) {
                if (up) {
                    ComposableSingletonsCallStageViews.handIcon()
                    Spacer(Modifier.width(6.dp))
                    ComposableSingletonsCallStageViews.lowerHandText()
                } else {
                    Text("✋ Raise hand")
                }
            }
        }
        Row(Modifier.padding(16.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // A successful send closes the sheet; on failure the sheet stays open and shows the
            // error under the emojis.
            for (emoji in RoomChatView.palette) {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            engine.sendChat(emoji)
                            onDismiss()
                        } catch (e: Exception) {
                            error = e.localizedDescription
                        }
                    }
                }) { Text(emoji, fontSize = 22.sp) }
            }
        }
        if (error.isNotEmpty()) Text(error, Modifier.padding(horizontal = 16.dp), color = callRed, fontSize = 13.sp)
    }
}
