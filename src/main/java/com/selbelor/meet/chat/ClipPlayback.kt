/*
 * Wraps one ExoPlayer for a clip and mirrors its state (playing, elapsed time, duration, speed, a
 * refusal message and the player itself) into StateFlows for the UI to collect. load must come
 * first: it builds the player once, sets the file, starts a 100 ms position poll on the main
 * dispatcher and attaches an end listener that rewinds to zero. toggle, seek, skip, cycleSpeed and
 * stop then act on that player, with seeks clamped by ClipFormat.seek. release tears down the
 * poll, listener and player, after which load builds a fresh one.
 */
package com.selbelor.meet.chat

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import android.net.Uri
import java.io.File
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One playable clip: an [ExoPlayer] plus the elapsed time the UI needs.
 *
 * Carries what is shared: the [ExoPlayer], elapsed / duration / playing / rate,
 * loading, the play-pause and the seek, and playing out without looping.
 */
class ClipPlayback(duration: Double) {
    /**
     * Each state keeps a private MutableStateFlow for writes and exposes a read-only StateFlow for
     * collectors plus a property reading its current value.
     */
    private val _playing = MutableStateFlow(false)
    val playingFlow: StateFlow<Boolean> = _playing.asStateFlow()
    var playing: Boolean
        get() = _playing.value
        private set(v) { _playing.value = v }

    private val _time = MutableStateFlow(0.0)
    val timeFlow: StateFlow<Double> = _time.asStateFlow()
    var time: Double
        get() = _time.value
        internal set(v) { _time.value = v }

    private val _duration = MutableStateFlow(duration)
    val durationFlow: StateFlow<Double> = _duration.asStateFlow()

    /** The clip's length in seconds; seeks are clamped to it. */
    var duration: Double
        get() = _duration.value
        set(v) { _duration.value = v }

    private val _rate = MutableStateFlow(1.0f)
    val rateFlow: StateFlow<Float> = _rate.asStateFlow()
    var rate: Float
        get() = _rate.value
        private set(v) { _rate.value = v }

    /** Why playing refused to start, for the lane to show. */
    private val _problem = MutableStateFlow("")
    val problemFlow: StateFlow<String> = _problem.asStateFlow()
    var problem: String
        get() = _problem.value
        private set(v) { _problem.value = v }

    /**
     * Called with the problem text each time toggle refuses to play during a call.
     */
    var onProblem: ((String) -> Unit)? = null

    private val _player = MutableStateFlow<ExoPlayer?>(null)
    val playerFlow: StateFlow<ExoPlayer?> = _player.asStateFlow()
    val player: ExoPlayer?
        get() = _player.value

    /** The file the player is loaded with. */
    var loaded: File? = null
        private set

    /**
     * Dispatchers.Main.immediate keeps the poll's player reads and flow writes on the main thread.
     */
    private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
    private var observer: ClipTimeObserver? = null
    private var endObserver: Player.Listener? = null

    /** Prepare the player on [url], or do nothing when already on it. */
    fun load(url: File) {
        // A repeat load of the same file returns here, keeping the current position and speed.
        if (loaded == url) return
        // Without a context this returns before loaded is set, so a later load of the same file
        // tries again.
        val ctx: Context = ChatDataInit.context ?: return
        loaded = url
        // The player is built once and reused across loads; passing false leaves audio focus to
        // ClipAudio instead of ExoPlayer.
        val p = player ?: ExoPlayer.Builder(ctx).build().also {
            it.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                false,
            )
            _player.value = it
        }
        val player = p
        player.pause()
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(url)))
        player.prepare()
        time = 0.0
        playing = false
        // The poll starts only once and captures this player, reading it until release cancels the
        // job and clears observer.
        if (observer == null) {
            // Poll the player's position every 100 ms while it plays.
            val supervisor = scope
            val token = supervisor.launch {
                while (isActive) {
                    delay(100)
                    if (player.isPlaying) {
                        val seconds = player.currentPosition.toDouble() / 1_000.0
                        // currentPosition is in milliseconds: 4070 ms becomes 4.07 s, shown as
                        // "0:04" by ClipFormat.time.
                        if (seconds.isFinite()) time = seconds
                    }
                }
            }
            observer = ClipTimeObserver(player, token)
        }
        // Removing the old listener keeps a single end listener attached across loads.
        endObserver?.let { player.removeListener(it) }
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // On end the clip pauses and rewinds to zero, so the next toggle replays from the
                // start rather than looping.
                if (playbackState == Player.STATE_ENDED) {
                    playing = false
                    player.pause()
                    player.seekTo(0L)
                    time = 0.0
                }
            }
        }
        player.addListener(listener)
        endObserver = listener
    }

    /** Play or pause; refuses to play during a call. */
    fun toggle() {
        // Does nothing until load has created a player and set a file.
        val p = player ?: return
        if (loaded == null) return
        if (playing) {
            p.pause()
            playing = false
            return
        }
        // When refused, playing stays false and the message goes to both problemFlow and
        // onProblem.
        if (ClipAudio.inCall) {
            problem = "You can't record a clip during a call."
            onProblem?.invoke(problem)
            return
        }
        problem = ""
        ClipAudio.forPlayback()
        // Applying the rate here makes a speed chosen while paused take effect on play.
        p.setPlaybackSpeed(rate)
        p.play()
        playing = true
    }

    fun seek(to: Double) {
        // Clamped to 0...duration: with duration 60, seek(-3) gives 0 and seek(75) gives 60; the
        // player takes milliseconds.
        time = ClipFormat.seek(to, 0.0, duration)
        player?.seekTo((time * 1_000.0).roundToLong())
    }

    fun skip(delta: Double) {
        // At time 58 with delta 5 and duration 60 the target clamps to 60.
        seek(ClipFormat.seek(time, delta, duration))
    }

    fun cycleSpeed() {
        // Cycles 1x, 1.5x, 2x, back to 1x; a rate not in the list resets to 1x.
        rate = ClipFormat.nextSpeed(rate)
        player?.setPlaybackSpeed(rate)
    }

    fun stop() {
        player?.pause()
        playing = false
    }

    /** Release the player and its observers. */
    fun release() {
        // The poll is cancelled and the listener removed before the player is released, then the
        // flows are reset so collectors see no player and zeroed state.
        observer?.release()
        observer = null
        val p = player
        val e = endObserver
        if (e != null && p != null) {
            p.removeListener(e)
        }
        endObserver = null
        p?.release()
        _player.value = null
        loaded = null
        playing = false
        time = 0.0
    }
}
