package com.selbelor.meet.chat

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import com.selbelor.meet.call.CallSystemHooks
import com.selbelor.meet.core.MeetError

/**
 * Audio focus for recording and playing clips. Playback and release step aside while a call
 * (the chat call engine or a telecom call) is on, so they don't take the audio from it.
 */
internal object ClipAudio {
    /** Shown when a clip can't be recorded because a call is on. */
    const val duringCall: String =
        "You can't record a clip during a call."

    /** True while the chat call engine is joined or has a room, or a telecom call is on. */
    val inCall: Boolean
        get() {
            // A joined engine or a non-empty room counts as a call; a null or empty room with no
            // join falls through to the telecom check.
            ChatHooks.callEngine?.let { engine ->
                if (engine.joined) return true
                if (!engine.room.isNullOrEmpty()) return true
            }
            return CallSystemHooks.telecom?.inCall == true
        }

    /**
     * The one request this object holds; every new request abandons it first, so at most one is
     * held.
     */
    private var focus: AudioFocusRequest? = null

    private fun audioManager(): AudioManager? =
        ChatDataInit.context?.getSystemService(AudioManager::class.java)

    /** Take exclusive audio focus for recording. Throws when there is no audio manager or focus is refused. */
    @Throws(MeetError.Message::class)
    fun forRecording() {
        val manager = audioManager()
        if (manager == null) {
            throw MeetError.Message("The microphone could not start.")
        }
        // Drops any playback focus still held, so the exclusive request replaces it rather than
        // stacking on it.
        abandon(manager)
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .build()
        // Only an outright refusal throws; a granted request is stored so release can abandon it
        // later.
        if (manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            throw MeetError.Message("The microphone could not start.")
        }
        focus = request
    }

    /**
     * Take transient audio focus for playback. A no-op during a call and when focus can't be
     * had: the clip still plays.
     */
    fun forPlayback() {
        if (inCall) return
        val manager = audioManager() ?: return
        abandon(manager)
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .build()
        // On refusal nothing is stored and focus stays null, so release has nothing to abandon.
        if (manager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            focus = request
        }
    }

    /** Give audio focus back, unless a call is on. */
    fun release() {
        // During a call a stored request stays held until the next forRecording, forPlayback or
        // release outside a call.
        if (inCall) return
        val manager = audioManager() ?: return
        abandon(manager)
    }

    private fun abandon(am: AudioManager) {
        focus?.let { am.abandonAudioFocusRequest(it) }
        focus = null
    }
}
