/*
 * Draws participant tiles. TileView picks the drawing by tile kind: an SFU tile goes to SfuTile
 * with only its size flag, and a mesh tile goes to MeshTile with pin and speaker flags worked out
 * from the keys passed in. MeshTile collects the peer's own state flows plus the engine-wide
 * level, and layers video or initials under a column of badges and a name bar. TileMenuBox wraps
 * any tile content with tap and long-press handling, and hands pin changes to TileActions.
 * TileBadges reads the shared stage and recording state directly, so every tile showing it updates
 * when they change.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.CallPeer
import com.selbelor.meet.call.CallStage
import com.selbelor.meet.call.LinkLevel
import com.selbelor.meet.lucidAccent

/*
 * A participant tile in the call, for a mesh peer or an SFU person, with its tap-and-hold menu,
 * its badges and the voice meter. SFU people are drawn by SfuTile.
 */

/**
 * A tile that a tap picks and a touch and hold opens the tile menu on: pin or unpin it, and
 * spotlight it for everyone when this phone may run the stage.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun TileMenuBox(
    key: String,
    actions: TileActions,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The open state belongs to this tile's place in composition and is not keyed on key.
    var menu by remember { mutableStateOf(false) }
    // A tap goes straight to onTap; only the long press opens the menu.
    Box(modifier.combinedClickable(onClick = onTap, onLongClick = { menu = true })) {
        content()
        // The menu sits inside the Box after the content, so it anchors to the tile. A dismiss
        // request, such as a tap outside, closes it.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // The item flips the pin. If actions.pinned is "a" and key is "a", it reads "Unpin"
            // and calls togglePin(null); for any other key it reads "Pin" and passes the key.
            val pinned = actions.pinned == key
            DropdownMenuItem(
                text = { Text(if (pinned) "Unpin" else "Pin") },
                leadingIcon = { Icon(Icons.Filled.PushPin, null) },
                onClick = {
                    menu = false
                    actions.togglePin(if (pinned) null else key)
                },
            )
        }
    }
}

/**
 * One participant. A mesh peer shows their camera while the link carries video and the camera is
 * on, else their initials; the name bar shows a muted microphone or the voice meter. The speaker
 * gets a green frame, the pinned tile a pin, and the presenter a note. With [showControls] the
 * tile also says how the connection is.
 */
@Composable
internal fun TileView(
    engine: CallEngine,
    tile: Tile,
    showControls: Boolean,
    pinnedKey: String,
    speakingKey: String,
) {
    // showControls becomes the SFU tile's large flag. The pinned and speaking comparisons are made
    // only for mesh tiles.
    when (tile) {
        is Tile.Sfu -> SfuTile(engine, tile.person, large = showControls, modifier = Modifier.fillMaxSize())
        is Tile.Mesh -> MeshTile(engine, tile.peer, showControls, pinned = pinnedKey == tile.id, speaking = speakingKey == tile.id)
    }
}

@Composable
private fun MeshTile(engine: CallEngine, peer: CallPeer, showControls: Boolean, pinned: Boolean, speaking: Boolean) {
    // This is the engine-wide level, not the peer's own; video is drawn only while it equals
    // LinkLevel.full.
    val link by engine.level.collectAsState()
    val track by peer.cameraTrack.collectAsState()
    val camera by peer.camera.collectAsState()
    val muted by peer.muted.collectAsState()
    val level by peer.audioLevel.collectAsState()
    val connection by peer.connection.collectAsState()
    val quality by peer.quality.collectAsState()
    // One shape is shared by clip, background and border, so all three corners match.
    val shape = RoundedCornerShape(if (showControls) 14.dp else 8.dp)
    Box(
        Modifier
            .fillMaxSize()
            .clip(shape)
            .background(Color(0.15f, 0.15f, 0.15f), shape)
            .border(if (speaking) 3.dp else 0.dp, if (speaking) Color.Green else Color.Transparent, shape)
            .semantics(mergeDescendants = true) { contentDescription = peer.name.ifEmpty { "Joining" } },
        contentAlignment = Alignment.Center,
    ) {
        // Copied into a local so the null check smart-casts; a delegated property cannot be
        // smart-cast.
        val video = track
        // All three conditions must hold. For example, a track with the camera on but a level
        // below full still shows initials.
        if (video != null && camera && link == LinkLevel.full) {
            VideoView(video, Modifier.fillMaxSize(), fill = !showControls)
        } else {
            // The avatar circle is 130 dp on a large tile and 46 dp otherwise, with text sized to
            // match.
            Box(
                Modifier.size(if (showControls) 130.dp else 46.dp).background(lucidAccent.copy(alpha = 0.7f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    CallFormat.initials(peer.name),
                    color = Color.White,
                    fontSize = if (showControls) 56.sp else 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The overlay column covers the whole tile; the weighted spacer below pushes the name bar
        // to the bottom edge.
        Column(Modifier.fillMaxSize().padding(6.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // "Not verified" appears only on a tile with controls, since showUnknown follows
                // showControls.
                TrustBadge(pid = peer.id, showUnknown = showControls)
                if (pinned) Icon(Icons.Filled.PushPin, "Pinned", Modifier.size(14.dp), tint = Color.White)
                // Pushes the stage badges to the right edge.
                Spacer(Modifier.weight(1f))
                TileBadges(pid = peer.id, principal = peer.principal)
            }
            Spacer(Modifier.weight(1f))
            // The connection state takes precedence over quality. "new" or "connecting" reads
            // "Connecting...", and any other state that is not "connected" (say "failed") reads
            // "Connection: failed". The quality line appears only once connected and when quality
            // is not "good".
            if (showControls && connection != "connected") {
                Text(
                    if (connection == "new" || connection == "connecting") "Connecting..." else "Connection: $connection",
                    color = Color.White, fontSize = 11.sp,
                )
            } else if (showControls && quality != "good") {
                Text("Connection: $quality", color = Color.White, fontSize = 11.sp)
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(6.dp))
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A muted peer shows a red mic-off icon in place of the meter.
                if (muted) {
                    Icon(Icons.Filled.MicOff, null, Modifier.size(if (showControls) 14.dp else 11.dp), tint = Color.Red)
                } else {
                    VoiceMeter(level)
                }
                // The name takes the remaining width and is cut to one line with an ellipsis. An
                // empty name reads "Joining", matching the accessibility label.
                Text(
                    peer.name.ifEmpty { "Joining" },
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = if (showControls) 12.sp else 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Three small bars that light up with the voice level (0 to 1). */
@Composable
internal fun VoiceMeter(level: Double) {
    Row(horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Bottom) {
        // Bar i is 5 + 3i dp tall (5, 8, 11). A level of 0.3 passes the 0.1 and 0.25 thresholds,
        // so the two shorter bars light.
        for (i in 0 until 3) {
            // The bars light at a tenth, a quarter and half of the full level.
            val lit = level >= listOf(0.1, 0.25, 0.5)[i]
            // An unlit bar stays visible in translucent white, so the meter keeps its shape at
            // silence.
            Box(
                Modifier
                    .width(3.dp)
                    .height((5 + i * 3).dp)
                    .background(if (lit) callGreen else Color.White.copy(alpha = 0.35f), RoundedCornerShape(1.dp)),
            )
        }
    }
}

/**
 * The stage marks of one participant: host or co-organizer, presenting, a raised hand with its
 * place in the queue, and recording.
 */
@Composable
internal fun TileBadges(pid: String, principal: String) {
    // Reads the shared singletons rather than parameters, so any stage or recording change
    // recomposes every tile's badges.
    val stage by CallStage.shared.stage.collectAsState()
    val recording by CallEngine.shared.recording.collectAsState()
    val marks = buildList {
        // Host is matched by peer id and co-organizer by principal, and a host never also gets the
        // co-organizer mark.
        if (stage.host == pid) add("Host") else if (stage.isCohost(principal)) add("Co-organizer")
        if (stage.presenter?.peer == pid) add("Presenting")
        // handOrder gives null when no hand is up, otherwise the queue place; place 2 becomes "✋
        // 2".
        stage.handOrder(pid)?.let { add("✋ $it") }
        if (pid in recording) add("REC")
    }
    // With no marks nothing is drawn, not even an empty row.
    if (marks.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        for (mark in marks) {
            // The "REC" chip gets a callRed background and every other chip black, both at 0.6
            // alpha.
            Text(
                mark,
                modifier = Modifier
                    .background(
                        (if (mark == "REC") callRed else Color.Black).copy(alpha = 0.6f),
                        RoundedCornerShape(50),
                    )
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                color = Color.White,
                fontSize = 10.sp,
            )
        }
    }
}
