/*
 * Builds the Compose screen for remotely controlling another participant's shared screen during a
 * call. RemoteControlScreen reads the presenter from RemoteControl.shared and looks up that peer
 * on the CallEngine. It then hosts a ControlSurfaceView whose gestures are forwarded as event
 * batches through RemoteControl.shared.send. One remembered ControlSurfaceHandle is shared by the
 * hosted view, the key accessory row and the Keyboard button, so keyboard state raised inside the
 * view flows back into Compose. While TalkBack's touch exploration is on, a button panel and a
 * type-text dialog give input without gestures, and both Stop buttons release control through
 * ControlRules.Mode.release.
 */
package com.selbelor.meet.callui

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.KeyboardReturn
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mouse
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.CallPeer
import com.selbelor.meet.call.CallStage
import com.selbelor.meet.call.ControlKey
import com.selbelor.meet.call.ControlRules
import com.selbelor.meet.call.RemoteControl
import livekit.org.webrtc.VideoTrack

/** Full-screen view for remotely controlling the presenter's shared screen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RemoteControlScreen(engine: CallEngine) {
    val remote = RemoteControl.shared
    val context = LocalContext.current
    val presenter by remote.presenter.collectAsState()
    // Reading the value subscribes the screen, so the engine.peer(presenter) lookup further down
    // runs again and the surface appears once the presenter's peer is present.
    engine.peers.collectAsState().value  // recompose when the peer list changes
    CallStageObserver()  // just triggers recomposition when the stage changes
    // Remembered so one handle lives across recompositions; it is the only link between the hosted
    // Android view and the Compose keyboard state.
    val surface = remember { ControlSurfaceHandle() }
    val keyboardUp by surface.keyboardUp.collectAsState()
    // Seeded once from the current accessibility state; the listener registered below keeps it
    // current afterwards.
    var voiceOverOn by remember { mutableStateOf(talkBackOn(context)) }
    var showTypeAlert by remember { mutableStateOf(false) }
    var typedText by remember { mutableStateOf("") }
    val name = remote.presenterName

    // The Unit key registers the listener once per entry into composition, and onDispose removes
    // it, so it never outlives the screen.
    DisposableEffect(Unit) {
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { enabled ->
            voiceOverOn = enabled
        }
        am.addTouchExplorationStateChangeListener(listener)
        onDispose { am.removeTouchExplorationStateChangeListener(listener) }
    }
    // isImeVisible is why the function opts into ExperimentalLayoutApi. The keyed effect re-runs
    // on each visibility change, but only the change to hidden is reported to the handle, whose
    // keyboardUp flow picks the bottom row below.
    val imeVisible = WindowInsets.isImeVisible
    LaunchedEffect(imeVisible) {
        if (!imeVisible) {
            surface.keyboardClosed()
        }
    }

    // A Box rather than a bare Column lets the stage toast be layered over the controls.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            // The banner is marked as a heading so screen-reader users can jump straight to it.
            Row(
                Modifier.fillMaxWidth()
                    .background(callRed.copy(alpha = 0.35f))
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .semantics { heading() },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Mouse, contentDescription = null, tint = Color.White)
                Text(
                    ControlRules.banner(name), Modifier.weight(1f),
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                )
                Button(
                    onClick = { remote.perform(ControlRules.Mode.release) },
                    colors = ButtonDefaults.buttonColors(containerColor = callRed),
                    modifier = Modifier.semantics {
                        // The visible label is just "Stop", so the spoken description names whose
                        // screen is being released.
                        contentDescription = "Stop controlling $name's screen"
                    },
                ) { Text("Stop") }
            }
            // A null peer shows the waiting text instead; both branches take weight(1f), so the
            // banner and bottom rows keep the same place either way.
            engine.peer(presenter)?.let { peer ->
                ControlSurfaceHost(peer, name, surface, Modifier.weight(1f).fillMaxWidth())
            } ?: Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("Waiting for $name's screen", color = Color.White.copy(alpha = 0.8f))
            }
            // The panel appears only while touch exploration is on, since in that mode taps and
            // drags on the surface are taken by TalkBack for exploration.
            if (voiceOverOn) {
                ControlInputPanel { showTypeAlert = true }
            }
            // While the keyboard is up, the accessory key row replaces the Keyboard button and
            // gesture hint.
            if (keyboardUp) {
                KeyAccessory(surface)
            } else {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedButton(onClick = { surface.toggleKeyboard() }) { Text("Keyboard") }
                    Spacer(Modifier.weight(1f))
                    Text(
                        "Touch and hold, then drag, to move the pointer.",
                        color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp,
                        textAlign = TextAlign.End,
                    )
                }
            }
            // Keeps the content above the on-screen keyboard.
            Spacer(Modifier.imePadding())
        }
        // Declared after the Column, so it draws on top of it, offset from the top edge.
        StageToastView(Modifier.align(Alignment.TopCenter).padding(top = 52.dp))
    }
    if (showTypeAlert) {
        // Every way out of the dialog clears typedText, so the next opening starts empty. Send
        // forwards whatever is in the field, even an empty string, as the batch ControlRules.text
        // builds.
        AlertDialog(
            onDismissRequest = { typedText = ""; showTypeAlert = false },
            confirmButton = {
                TextButton(onClick = {
                    remote.send(ControlRules.text(typedText))
                    typedText = ""; showTypeAlert = false
                }) { Text("Send") }
            },
            dismissButton = {
                TextButton(onClick = { typedText = ""; showTypeAlert = false }) { Text("Cancel") }
            },
            title = { Text("Type text") },
            text = {
                Column {
                    Text("The text is typed where $name's cursor is.")
                    OutlinedTextField(
                        value = typedText,
                        onValueChange = { typedText = it },
                        label = { Text("Text") },
                    )
                }
            },
        )
    }
}

/** Observes [CallStage] so the screen recomposes when the stage changes —
 *  the actual display is [StageToastView]. */
@Composable
private fun CallStageObserver() {
    // The value is discarded; collecting it is what subscribes the caller to stage changes.
    CallStage.shared.stage.collectAsState().value
}

/**
 * Touch exploration is the mode TalkBack switches on; this one-time read only seeds the state in
 * RemoteControlScreen.
 */
private fun talkBackOn(context: Context): Boolean {
    val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    return am.isTouchExplorationEnabled
}

/**
 * Shows one button per ControlKey entry, then a Hide keyboard button; the row scrolls sideways
 * when the buttons are wider than the screen.
 */
@Composable
private fun KeyAccessory(surface: ControlSurfaceHandle) {
    val remote = RemoteControl.shared
    Row(
        Modifier.fillMaxWidth().background(Color(0xFF2C2C2E))
            .horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Escape goes through pressEscape instead of sending its event, the same path the surface
        // view's escape callback uses; every other key is sent as a one-event batch.
        ControlKey.entries.forEach { key ->
            FilledTonalButton(
                onClick = {
                    if (key == ControlKey.escape) remote.pressEscape()
                    else remote.send(listOf(key.event))
                },
                modifier = Modifier.widthIn(min = 44.dp).heightIn(min = 44.dp).semantics {
                    contentDescription = key.title
                },
            ) {
                // Keys without a mapped icon show their title text instead.
                val icon = keyIcon(key)
                if (icon != null) Icon(icon, contentDescription = null)
                else Text(key.title)
            }
        }
        FilledTonalButton(
            onClick = { surface.toggleKeyboard() },
            modifier = Modifier.widthIn(min = 44.dp).heightIn(min = 44.dp).semantics {
                contentDescription = "Hide keyboard"
            },
        ) { Icon(Icons.Default.Keyboard, contentDescription = null) }
    }
}

/**
 * Maps a key's symbol name to a Material icon, for example "delete.left" to Backspace; any other
 * symbol returns null, so the caller falls back to text.
 */
private fun keyIcon(k: ControlKey): ImageVector? = when (k.symbol) {
    "arrow.up" -> Icons.Default.ArrowUpward
    "arrow.down" -> Icons.Default.ArrowDownward
    "arrow.left" -> Icons.AutoMirrored.Filled.ArrowBack
    "arrow.right" -> Icons.AutoMirrored.Filled.ArrowForward
    "return" -> Icons.AutoMirrored.Filled.KeyboardReturn
    "delete.left" -> Icons.AutoMirrored.Filled.Backspace
    else -> null
}

/** Panel shown while TalkBack is on: these buttons send input directly instead of
 *  going through the gesture surface. */
@Composable
fun ControlInputPanel(type: () -> Unit) {
    val remote = RemoteControl.shared
    Column(
        Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.1f))
            .padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Input", color = Color.White, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.semantics { heading() },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Sends the click batch ControlRules builds for its center point, so the click lands
            // there rather than at a chosen spot.
            OutlinedButton(onClick = { remote.send(ControlRules.click(ControlRules.center)) }) {
                Text("Click here")
            }
            OutlinedButton(onClick = type) { Text("Type text") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The Boolean picks the direction: true for up and false for down, matching the button
            // labels.
            OutlinedButton(onClick = { remote.send(listOf(ControlRules.scrollButton(true))) }) {
                Text("Scroll up")
            }
            OutlinedButton(onClick = { remote.send(listOf(ControlRules.scrollButton(false))) }) {
                Text("Scroll down")
            }
            OutlinedButton(
                onClick = { remote.perform(ControlRules.Mode.release) },
                modifier = Modifier.semantics { contentDescription = "Stop controlling" },
            ) { Text("Stop") }
        }
    }
}

/**
 * Collects the peer's screenTrack so that ControlSurface receives a plain track value and is
 * recomposed each time the peer publishes or drops its screen.
 */
@Composable
private fun ControlSurfaceHost(
    peer: CallPeer,
    name: String,
    surface: ControlSurfaceHandle,
    modifier: Modifier,
) {
    val track by peer.screenTrack.collectAsState()
    ControlSurface(track, name, surface, modifier)
}

@Composable
private fun ControlSurface(
    track: VideoTrack?,
    name: String,
    surface: ControlSurfaceHandle,
    modifier: Modifier,
) {
    // Used as the view's spoken description, since a raw Android view gives TalkBack nothing else
    // to read.
    val label = "$name's screen. You control it: tap to click, drag to drag."
    // The factory runs once per view: it wires the callbacks and registers the view in the handle.
    // Update reattaches only when the track's identity differs, so an ordinary recomposition does
    // not reset the renderer. onRelease hides the keyboard, detaches the track and releases the
    // view. It clears the handle only if the handle still points at this view, so a newer view is
    // not dropped.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            ControlSurfaceView(ctx).apply {
                send = { batch -> RemoteControl.shared.send(batch) }
                escape = { RemoteControl.shared.pressEscape() }
                // This is how keyboard changes inside the view reach the handle and, through its
                // keyboardUp flow, the Compose layout.
                keyboardChanged = { up -> surface.changed(up) }
                // Registering the view lets toggleKeyboard on the handle reach it from the Compose
                // buttons.
                surface.view = this
                setTrack(track)
                contentDescription = label
            }
        },
        update = { v ->
            if (v.track !== track) v.setTrack(track)
            v.contentDescription = label
        },
        onRelease = { v ->
            v.hideKeyboard(); v.setTrack(null); v.release()
            if (surface.view === v) surface.view = null
        },
    )
}
