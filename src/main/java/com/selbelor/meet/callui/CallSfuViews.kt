/*
 * Draws the video tiles of an SFU call: one tile for each participant's camera and one view for a
 * participant's screen share. SfuTile and SfuScreen collect the participant's StateFlows, and
 * SfuTile also collects the engine's link level. Each then either passes a VideoTrack to
 * SfuVideoView or shows a placeholder. SfuVideoView keeps one TextureViewRenderer per track
 * object. The renderer is set up on CallEngine's shared EGL context, attached to the track while
 * it is in composition, and detached and released when it leaves.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.selbelor.meet.lucidAccent
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.LinkLevel
import com.selbelor.meet.call.SfuParticipant

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

import livekit.org.webrtc.RendererCommon

/** Renders one SFU video track into a Compose view via a TextureViewRenderer. */
@Composable
private fun SfuVideoView(track: VideoTrack, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Keyed on the track, so a new track object gets a fresh renderer, and the effect below
    // disposes of the old renderer.
    val renderer = remember(track) {
        TextureViewRenderer(ctx).also {
            // The renderer must be initialised with the shared EGL context before the effect
            // attaches it to the track.
            it.init(CallEngine.eglBase.eglBaseContext, null)
            it.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            it.setEnableHardwareScaler(true)
        }
    }
    // When the track or renderer changes, onDispose runs for the old pair first. The renderer is
    // removed from the track before it is released, so the track stops delivering frames before
    // the renderer's resources are freed.
    DisposableEffect(track, renderer) {
        track.addRenderer(renderer)
        onDispose {
            track.removeRenderer(renderer)
            renderer.release()
        }
    }
    // The AndroidView factory runs only once per view instance. Keying on the renderer recreates
    // the view when the renderer changes; without the key, the released old renderer would stay on
    // screen.
    key(renderer) { AndroidView(factory = { renderer }, modifier = modifier) }
}

/**
 * Draws one participant's tile: video or an initials avatar, a green border while speaking, and
 * badge and name overlays. The large flag scales the corners, avatar, fonts and icon.
 */
@Composable
fun SfuTile(
    engine: CallEngine,
    person: SfuParticipant,
    large: Boolean,
    modifier: Modifier = Modifier,
) {
    // Observe link level + participant flows.
    val link by engine.level.collectAsState()
    val track by person.camera.collectAsState()
    val name by person.name.collectAsState()
    val muted by person.muted.collectAsState()
    val level by person.audioLevel.collectAsState()
    val speaking by person.speaking.collectAsState()
    val tile = RoundedCornerShape(if (large) 14.dp else 8.dp)

    Box(
        modifier = modifier
            .clip(tile)
            .background(Color(0.15f, 0.15f, 0.15f), tile)
            .border(if (speaking) 3.dp else 0.dp, if (speaking) Color.Green else Color.Transparent, tile)
            .semantics(mergeDescendants = true) {},
        contentAlignment = Alignment.Center,
    ) {
        // Video appears only when a camera track exists and the link level is LinkLevel.full. Any
        // other level, or a null track, falls back to the initials circle.
        if (track != null && link == LinkLevel.full) {
            // A delegated property is not smart-cast after the null check, hence the !!.
            SfuVideoView(track!!, Modifier.fillMaxSize().clip(tile))
        } else {
            Box(
                modifier = Modifier
                    .size(if (large) 130.dp else 46.dp)
                    .background(lucidAccent.copy(alpha = 0.7f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    CallFormat.initials(name),
                    color = Color.White,
                    fontSize = if (large) 56.sp else 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // This Column is drawn after the video, so it lies on top of it. The weighted Spacer
        // between the rows pushes the name bar to the bottom edge.
        Column(Modifier.fillMaxSize().padding(6.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Both badge composables are looked up by participant id. The trust badge also
                // shows the unknown state.
                TrustBadge(pid = person.id, showUnknown = true)
                Spacer(Modifier.weight(1f))
                TileBadges(pid = person.id, principal = person.principal)
            }
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(6.dp))
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A muted participant gets a red mic-off icon in place of the live voice meter.
                if (muted) {
                    Icon(Icons.Filled.MicOff, null, modifier = Modifier.size(if (large) 14.dp else 11.dp),
                        tint = Color.Red)
                } else {
                    VoiceMeter(level)
                }
                // An empty name shows "Joining". The weight and single-line ellipsis keep long
                // names from pushing the icon out of the row.
                Text(
                    name.ifEmpty { "Joining" },
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = if (large) 12.sp else 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Shows a participant's screen share, with a spinner while the screen track is null. A caption
 * says who is presenting and falls back to "Someone" when the name is empty.
 */
@Composable
fun SfuScreen(person: SfuParticipant, modifier: Modifier = Modifier) {
    val screen by person.screen.collectAsState()
    val name by person.name.collectAsState()
    val tile = RoundedCornerShape(12.dp)
    // BottomStart alignment places the caption at the lower-left corner, over the video or the
    // spinner box.
    Box(modifier, contentAlignment = Alignment.BottomStart) {
        if (screen != null) {
            SfuVideoView(screen!!, Modifier.fillMaxSize().clip(tile))
        } else {
            Box(
                Modifier.fillMaxSize().background(Color(0.1f, 0.1f, 0.1f), tile),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = Color.White) }
        }
        Text(
            "${name.ifEmpty { "Someone" }} is presenting",
            modifier = Modifier.padding(8.dp)
                .background(Color.Black.copy(alpha = 0.5f), CircleShape).padding(6.dp),
            color = Color.White, fontSize = 12.sp,
        )
    }
}
