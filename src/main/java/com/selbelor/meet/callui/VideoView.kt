/*
 * Shows a WebRTC video track in Compose by hosting a SurfaceViewRenderer through AndroidView. The
 * factory builds the renderer once on CallEngine's shared EGL context and stores it in a
 * remembered coordinator. Each update applies scaling and mirroring, then passes the current track
 * to the coordinator. Disposal detaches the track before releasing the renderer.
 */
package com.selbelor.meet.callui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.viewinterop.AndroidView
import com.selbelor.meet.call.CallEngine
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoTrack

/**
 * Holds the live renderer + attached track so the composable's `update` can swap
 * tracks (when a peer's track changes) without re-creating the SurfaceView.
 */
private class VideoViewCoordinator {
    var renderer: SurfaceViewRenderer? = null
    var track: VideoTrack? = null

    fun attach(newTrack: VideoTrack?) {
        // Until the factory has run there is no renderer, so the track is not recorded and a later
        // update attaches it.
        val r = renderer ?: return
        // The identity check keeps recompositions with the same track from adding the sink again.
        if (track === newTrack) return
        // Detaching first stops the old track from pushing frames into this renderer.
        track?.removeSink(r)
        track = newTrack
        newTrack?.addSink(r)
    }
}

/** Renders a WebRTC [VideoTrack] inside a Compose layout. */
@Composable
fun VideoView(
    track: VideoTrack?,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
    fill: Boolean = false,
) {
    val coordinator = remember { VideoViewCoordinator() }

    AndroidView(
        factory = { context ->
            SurfaceViewRenderer(context).apply {
                init(CallEngine.eglBase.eglBaseContext, null)
                setEnableHardwareScaler(true)
            }.also { coordinator.renderer = it }
        },
        modifier = modifier.clip(RectangleShape),
        update = { r ->
            r.setScalingType(
                if (fill) RendererCommon.ScalingType.SCALE_ASPECT_FILL
                else RendererCommon.ScalingType.SCALE_ASPECT_FIT,
            )
            r.setMirror(mirror)
            coordinator.attach(track)
        },
    )

    DisposableEffect(Unit) {
        onDispose {
            val r = coordinator.renderer
            // The sink is removed before release so no frames reach a released renderer.
            if (r != null) coordinator.track?.removeSink(r)
            coordinator.track = null
            r?.release()
            coordinator.renderer = null
        }
    }
}
