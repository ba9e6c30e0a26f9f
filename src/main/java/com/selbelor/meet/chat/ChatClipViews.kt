/*
 * Plays voice and video clips in messages and records new ones above the composer. ChatClipPlayer
 * keeps per-file MutableState holders, keyed on the file id, and passes them to
 * chatClipPlayerTogglePlay and chatClipPlayerEnsureLoaded, which download and sniff the file once
 * and then drive a ClipPlayback. ChatClipControls and ChatClipWaveform render the playback's state
 * flows and send seeks back through a callback. ChatClipVideo attaches the playback's Media3
 * player to a TextureView. ChatClipRecorderBar follows a ClipRecorder's step flow, lends it a
 * permission launcher while shown, and sends the take from the store's scope.
 */
package com.selbelor.meet.chat

import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatFile
import com.selbelor.meet.core.localizedDescription
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * Voice and video clips: the player of a clip in a message (a video plays over the whole screen)
 * and the recorder above the composer. The button contents come from ChatClipViewsComposables.kt.
 */

/**
 * Make sure the clip's file is here and the player is on it: the first call downloads it and
 * sniffs its container into [verdict] (false: this phone cannot play it, and [error] says so).
 * While the download runs, [loading] is true; a failure shows in [error].
 */
suspend fun chatClipPlayerEnsureLoaded(
    playback: ClipPlayback,
    chat: ChatStore,
    file: ChatFile,
    verdict: MutableState<Boolean?>,
    loading: MutableState<Boolean>,
    downloaded: MutableState<File?>,
    error: MutableState<String?>,
) {
    // Once a file is downloaded, it is never fetched again. Its player is loaded again only if it
    // was judged playable, and an unplayable file just returns.
    downloaded.value?.let { local ->
        if (verdict.value == true) playback.load(local)
        return
    }
    // A failed download leaves `downloaded` null, so the next call tries again from here with the
    // old error cleared.
    loading.value = true
    error.value = null
    try {
        val local = chat.download(file)
        // Playability is judged from the file's sniffed container. The verdict and the local file
        // are stored before loading, so the shortcut above applies from now on.
        val playable = ClipFormat.sniff(local) != ClipFormat.Container.unknown
        verdict.value = playable
        downloaded.value = local
        if (playable) playback.load(local) else error.value = ClipFormat.cannotPlay
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.localizedDescription
    } finally {
        // loading is cleared on every path, so the play button is enabled again after a failure.
        loading.value = false
    }
}

/**
 * Play or pause the clip, fetching it first when needed. A video clip plays in the full-screen
 * overlay, so playing it from the message opens that. Nothing happens when it cannot be played.
 */
fun chatClipPlayerTogglePlay(
    playable: Boolean,
    clip: ChatClip,
    scope: CoroutineScope,
    playback: ClipPlayback,
    chat: ChatStore,
    file: ChatFile,
    verdict: MutableState<Boolean?>,
    loading: MutableState<Boolean>,
    downloaded: MutableState<File?>,
    error: MutableState<String?>,
    fullScreen: MutableState<Boolean>,
) {
    // The caller's playable is true until the verdict is false, so a clip not yet downloaded still
    // goes on.
    if (!playable) return
    // The overlay opens before the download, so the spinner shows in full screen while a video
    // loads.
    if (clip.kind == ChatClip.Kind.video && !fullScreen.value) fullScreen.value = true
    scope.launch {
        chatClipPlayerEnsureLoaded(playback, chat, file, verdict, loading, downloaded, error)
        // The toggle happens only once the file has been judged playable; after a failed download
        // or sniff, nothing plays.
        if (verdict.value == true) playback.toggle()
    }
}

/**
 * A clip in a message: play or pause, its waveform (touch or drag to seek), the time and the
 * speed, and its transcript. A video clip opens over the whole screen to play. The file is
 * downloaded on the first play.
 */
@Composable
fun ChatClipPlayer(file: ChatFile, clip: ChatClip) {
    val chat = observedChat()
    val scope = rememberCoroutineScope()
    // Duration is passed in seconds, for example 4500 ms becomes 4.5.
    val playback = remember(file.id) { ClipPlayback(clip.durationMs / 1000.0) }
    DisposableEffect(playback) { ChatClipPlayerDisposable(playback) }
    // Every holder is keyed on file.id, so a message showing another file starts again with no
    // verdict and no download.
    val verdict = remember(file.id) { mutableStateOf<Boolean?>(null) }
    val loading = remember(file.id) { mutableStateOf(false) }
    val downloaded = remember(file.id) { mutableStateOf<File?>(null) }
    val error = remember(file.id) { mutableStateOf<String?>(null) }
    val fullScreen = remember(file.id) { mutableStateOf(false) }
    // Until the file is here, a clip counts as playable.
    val playable = verdict.value != false
    // Rebuilt on each composition, so it always carries the current playable value.
    val toggle = { chatClipPlayerTogglePlay(playable, clip, scope, playback, chat, file, verdict, loading, downloaded, error, fullScreen) }
    // With no seek callback, the waveform ignores touches. The seek passes the touched fraction
    // and the playback's duration to chatClipPlayerSeek, which can download first.
    val seek: ((Double) -> Unit)? = if (!playable) null else { f ->
        scope.launch { chatClipPlayerSeek(playback, f, playback.duration, chat, file, verdict, loading, downloaded, error) }
    }

    Column(Modifier.widthIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The extra slot adds a full-screen button only for video clips.
        ChatClipControls(playback, clip.waveform, playable, loading.value, ClipFormat.label(clip, playable), toggle, seek) {
            if (clip.kind == ChatClip.Kind.video) {
                IconButton(onClick = { fullScreen.value = true }, enabled = playable) { Icon(Icons.Outlined.Fullscreen, "Full screen") }
            }
        }
        clip.transcript?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        error.value?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
    }

    if (fullScreen.value) {
        // Leaving the overlay pauses the clip.
        val close = { playback.stop(); fullScreen.value = false }
        // The key handler is rebuilt only when the playback or playability changes.
        val keys = remember(playback, playable) {
            ChatClipPlayerKeyHandler(playback, playable, clip, scope, chat, file, verdict, loading, downloaded, error, fullScreen)
        }
        val focus = remember { FocusRequester() }
        val context = LocalContext.current
        // Turning off the platform default width lets the black Surface fill the whole screen.
        Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(
                Modifier.fillMaxSize().focusRequester(focus).focusable().onKeyEvent(keys),
                color = Color.Black,
                contentColor = Color.White,
            ) {
                Column(Modifier.fillMaxSize()) {
                    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = close, content = doneButtonContent)
                        Spacer(Modifier.weight(1f))
                        // Save appears only after the file has been downloaded, since it shares
                        // the local copy.
                        downloaded.value?.let { local ->
                            TextButton(onClick = { ChatShare.present(context, listOf(local)) }, content = saveToFilesTextButtonContent)
                        }
                    }
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // An audio clip shows a large waveform icon where a video would play.
                        if (clip.kind == ChatClip.Kind.video) ChatClipVideo(playback) else Icon(Icons.Outlined.GraphicEq, null, Modifier.size(96.dp))
                    }
                    Box(Modifier.padding(16.dp)) {
                        // These controls share the message's playback and toggle, so both sets
                        // show the same position and state.
                        ChatClipControls(playback, clip.waveform, playable, loading.value, ClipFormat.label(clip, playable), toggle, seek)
                    }
                    clip.transcript?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
                    error.value?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
                }
            }
            // Focus is requested once the dialog is shown, so key events reach the Surface's
            // onKeyEvent handler.
            LaunchedEffect(focus) { focus.requestFocus() }
        }
    }
}

/** Play or pause, the waveform with the played part in the accent colour, the time and the speed;
 *  [extra] follows at the end. */
@Composable
private fun ChatClipControls(
    playback: ClipPlayback,
    waveform: ByteArray?,
    playable: Boolean,
    loading: Boolean,
    label: String,
    toggle: () -> Unit,
    onSeek: ((Double) -> Unit)?,
    extra: @Composable () -> Unit = {},
) {
    // Each flow is collected separately, so the controls follow the playback's state, position,
    // length and speed.
    val playing by playback.playingFlow.collectAsState()
    val time by playback.timeFlow.collectAsState()
    val duration by playback.durationFlow.collectAsState()
    val rate by playback.rateFlow.collectAsState()
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(end = 4.dp)
            .semantics { contentDescription = label },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled while loading, with a spinner in place of the icon, so a second tap cannot
        // start a second download.
        IconButton(onClick = toggle, enabled = playable && !loading) {
            if (loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            else Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing) "Pause" else "Play")
        }
        // Progress is the fraction played, for example 3 s of 12 s gives 0.25. A zero duration
        // gives 0 instead of dividing by zero.
        ChatClipWaveform(waveform, if (duration > 0) time / duration else 0.0, onSeek, Modifier.weight(1f).height(28.dp))
        // The length shows until the clip is played, then the time played.
        Text(
            ClipFormat.time(if (playing || time > 0) time else duration),
            Modifier.padding(horizontal = 6.dp),
            style = MaterialTheme.typography.labelSmall,
        )
        // Each tap moves the playback to its next speed, and the label shows that rate.
        TextButton(onClick = { playback.cycleSpeed() }, contentPadding = PaddingValues(horizontal = 6.dp)) {
            Text(ClipFormat.speedWords(rate), style = MaterialTheme.typography.labelSmall)
        }
        extra()
    }
}

/** The waveform's bars (a plain line when there is none), played up to [progress] (0…1); a touch
 *  or drag seeks through [onSeek] when it is given. */
@Composable
private fun ChatClipWaveform(waveform: ByteArray?, progress: Double, onSeek: ((Double) -> Unit)?, modifier: Modifier) {
    // The bars are derived once per waveform array; with no waveform the list is empty and a plain
    // line is drawn.
    val bars = remember(waveform) { waveform?.let { ClipWaveform.bars(it) } ?: emptyList() }
    // pointerInput(Unit) never restarts its gesture loop, so the loop reads the latest seek
    // callback through this state.
    val onSeekState = rememberUpdatedState(onSeek)
    val played = MaterialTheme.colorScheme.primary
    val rest = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
    Canvas(modifier.pointerInput(Unit) { awaitEachGesture { awaitWaveformSeek(onSeekState) } }) {
        val mid = size.height / 2
        if (bars.isEmpty()) {
            // The line is split at the progress point: dim over the full width, with the played
            // part drawn on top.
            val x = (size.width * progress).toFloat()
            drawLine(rest, Offset(0f, mid), Offset(size.width, mid), strokeWidth = 3f, cap = StrokeCap.Round)
            drawLine(played, Offset(0f, mid), Offset(x, mid), strokeWidth = 3f, cap = StrokeCap.Round)
            return@Canvas
        }
        // Each bar gets an equal slot of the width and is drawn at the slot's centre, 60% of the
        // slot wide, with its height scaled to the canvas height.
        val step = size.width / bars.size
        bars.forEachIndexed { i, b ->
            val h = (b * size.height).toFloat()
            val x = i * step + step / 2
            // A bar counts as played when its centre fraction is at most progress. With 10 bars at
            // progress 0.25, the centres 0.05, 0.15 and 0.25 mean bars 0–2 are played.
            val color = if ((i + 0.5) / bars.size <= progress) played else rest
            drawLine(color, Offset(x, mid - h / 2), Offset(x, mid + h / 2), strokeWidth = step * 0.6f, cap = StrokeCap.Round)
        }
    }
}

/** The player's picture, at the video's own proportions. */
@Composable
private fun ChatClipVideo(playback: ClipPlayback) {
    val player by playback.playerFlow.collectAsState()
    // Until the player reports a size, a portrait 9:16 box is laid out.
    var aspect by remember { mutableFloatStateOf(9f / 16f) }
    // Keyed on the player, so a new player gets the listener, and the old one is detached and
    // loses its video surface.
    DisposableEffect(player) {
        val p = player
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // The aspect ratio includes the pixel ratio; for example, 1920×1080 with square
                // pixels gives about 1.78. Zero sizes are ignored.
                if (videoSize.width > 0 && videoSize.height > 0) aspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
            }
        }
        p?.addListener(listener)
        onDispose {
            p?.removeListener(listener)
            p?.clearVideoSurface()
        }
    }
    // The TextureView is made once; update attaches it to the current player whenever this
    // recomposes.
    AndroidView(
        factory = { TextureView(it) },
        modifier = Modifier.fillMaxWidth().aspectRatio(aspect),
        update = { view -> player?.setVideoTextureView(view) },
    )
}

/**
 * The clip recorder above the composer: while recording, the time against the limit, the sound
 * level, Cancel and Stop; then the take to play back, with Delete, Re-record and Send. It asks for
 * the microphone and camera when the recorder needs them, and closes the recorder when it leaves.
 * Nothing shows while the recorder is idle, but a problem (no microphone, a call on) does.
 */
@Composable
fun ChatClipRecorderBar(recorder: ClipRecorder, key: ChatConvKey, thread: String?) {
    val chat = observedChat()
    val scope = rememberCoroutineScope()
    val step by recorder.stepFlow.collectAsState()
    val kind by recorder.kindFlow.collectAsState()
    val elapsed by recorder.elapsedFlow.collectAsState()
    val level by recorder.levelFlow.collectAsState()
    val problem by recorder.problemFlow.collectAsState()
    val transcribing by recorder.transcribingFlow.collectAsState()

    // The recorder asks for permissions through this screen's launcher while it is shown.
    val waiting = remember { arrayOfNulls<CompletableDeferred<Map<String, Boolean>>>(1) }
    // The result completes the waiting request, and the slot is cleared for the next one.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        waiting[0]?.complete(result)
        waiting[0] = null
    }
    DisposableEffect(recorder, launcher) {
        // The previous requester is kept, or one returning an empty map if there was none, so
        // ClipPermissionDisposable can restore it when this bar leaves.
        val previous: suspend (List<String>) -> Map<String, Boolean> = recorder.permissionRequester ?: { emptyMap() }
        val ask: suspend (List<String>) -> Map<String, Boolean> = { askPermissions(waiting, launcher, it) }
        recorder.permissionRequester = ask
        ClipPermissionDisposable(recorder, ask, previous, waiting)
    }
    // Leaving composition hands the recorder to RecorderDispose.
    DisposableEffect(recorder) { RecorderDispose(recorder) }

    // An idle recorder with no problem shows nothing, though the effects above stay registered.
    if (step == ClipStep.idle && problem.isEmpty()) return
    Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (problem.isNotEmpty()) {
                Text(problem, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            when (step) {
                ClipStep.recording -> {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Box(Modifier.size(10.dp).clip(CircleShape).background(ChatColors.red))
                        Text(if (kind == ChatClip.Kind.video) "Recording video" else "Recording", Modifier.weight(1f))
                        Text("${ClipFormat.time(elapsed)} / ${ClipFormat.time(recorder.limit)}", style = MaterialTheme.typography.labelMedium)
                    }
                    // The sound level drives a progress bar; it is used as a fraction, so values
                    // above 1 would fill the bar.
                    LinearProgressIndicator(progress = { level.toFloat() }, modifier = Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Spacer(Modifier.weight(1f))
                        // Cancel acts at once, while stop runs in this screen's scope.
                        OutlinedButton(onClick = { recorder.cancel() }, content = cancelButtonContent)
                        Button(onClick = { scope.launch { stopClipRecording(recorder) } }, content = stopButtonContent)
                    }
                }
                // Preview and sending share one layout; the buttons below are enabled only in
                // preview, so a take cannot be deleted, re-recorded or sent again while it is
                // being sent.
                ClipStep.preview, ClipStep.sending -> {
                    val preview = recorder.preview
                    // The preview has no waveform, so a plain line is drawn, and it is always
                    // playable.
                    ChatClipControls(
                        preview, null, true, false,
                        if (kind == ChatClip.Kind.video) "Video clip to send" else "Audio clip to send",
                        { preview.toggle() },
                        { f -> preview.seek(f * preview.duration) },
                    )
                    if (transcribing) {
                        Text("Making a transcript...", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    val ready = step == ClipStep.preview
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { recorder.delete() }, enabled = ready, content = deleteButtonContent)
                        TextButton(onClick = { scope.launch { reRecordClip(recorder) } }, enabled = ready, content = reRecordButtonContent)
                        Spacer(Modifier.weight(1f))
                        Button(
                            onClick = {
                                // Sent from the store's scope, so the upload goes on if this screen closes.
                                chat.scope.launch {
                                    try {
                                        sendClip(recorder, key, thread, chat)
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        chat.note = e.localizedDescription
                                    }
                                }
                            },
                            enabled = ready,
                            content = sendButtonContent,
                        )
                    }
                }
                else -> Unit
            }
        }
    }
}
