/*
 * LucidSounds holds all sound state in one object, and every public method runs under the object's
 * monitor. Nothing plays until install() stores the application context; before that, each entry
 * returns silently. A cue file is resolved to a raw resource, loaded once into a lazily built
 * two-stream pool, and played either at once or from the load-complete listener. The preview paths
 * keep at most one MediaPlayer or Ringtone, and stopPreview() clears both.
 */
package com.selbelor.meet.notify

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.SoundPool

/** Plays notification sounds. Bundled cues go through a SoundPool with notification-event attributes; MediaPlayer is the preview path, because a preview must be stoppable when another sound is chosen. */
object LucidSounds {
    private val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    @Volatile private var app: Context? = null
    private var pool: SoundPool? = null
    /**
     * Maps a cue file name to its SoundPool sample id, so each file is loaded at most once.
     */
    private val ids = HashMap<String, Int>()
    /**
     * Sample ids whose load finished with status 0; only these are played directly.
     */
    private val ready = HashSet<Int>()
    /**
     * Sample ids requested before their load finished; the listener plays each once and removes
     * it.
     */
    private val playWhenLoaded = HashSet<Int>()
    private var preview: MediaPlayer? = null
    private var previewTone: Ringtone? = null

    fun install(context: Context) {
        app = context.applicationContext
    }

    @Synchronized
    private fun pool(): SoundPool = pool ?: SoundPool.Builder()
        .setMaxStreams(2)
        .setAudioAttributes(attrs)
        .build()
        .also { loaded ->
            loaded.setOnLoadCompleteListener { completed, id, status ->
                synchronized(this) {
                    // A nonzero status is a failed load, and the id never enters ready.
                    if (status != 0) return@setOnLoadCompleteListener
                    ready.add(id)
                    if (playWhenLoaded.remove(id)) {
                        completed.play(id, 1f, 1f, 1, 0, 1f)
                    }
                }
            }
            pool = loaded
        }

    private fun resource(c: Context, file: String): Int =
        c.resources.getIdentifier(NotifySoundFiles.rawName(file), "raw", c.packageName)

    /** Plays one cue; a sample that is still loading plays as soon as its load completes. */
    @Synchronized
    fun play(file: String) {
        val c = app ?: return
        val soundPool = pool()
        val id = ids[file] ?: run {
            val res = resource(c, file)
            // getIdentifier returns 0 when no raw resource matches, so nothing is loaded or cached
            // and the lookup repeats next call.
            if (res == 0) return
            soundPool.load(c, res, 1).also { ids[file] = it }
        }
        if (id in ready) soundPool.play(id, 1f, 1f, 1, 0, 1f)
        else playWhenLoaded.add(id)
    }

    /** Previews a bundled sound. Any previous preview is stopped first; a null file only stops it. */
    @Synchronized
    fun preview(file: String?) {
        stopPreview()
        val c = app ?: return
        file ?: return
        val res = resource(c, file)
        if (res == 0) return
        val player = MediaPlayer.create(c, res, attrs, 0) ?: return
        preview = player
        player.setOnCompletionListener {
            // The completion callback runs outside this @Synchronized method, so it takes the
            // monitor itself; the identity check stops only this player, not a newer preview.
            synchronized(LucidSounds) {
                if (preview === player) stopPreview()
            }
        }
        player.start()
    }

    /** Previews the device's default notification sound. */
    @Synchronized
    fun previewSystemAlert() {
        stopPreview()
        val c = app ?: return
        val tone = RingtoneManager.getRingtone(
            c,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
        ) ?: return
        tone.audioAttributes = attrs
        previewTone = tone
        tone.play()
    }

    @Synchronized
    fun stopPreview() {
        preview?.let { player ->
            preview = null
            // stop() can throw IllegalStateException in some player states; swallowing it keeps
            // release() running.
            resetSafely { player.stop() }
            player.release()
        }
        previewTone?.let { tone ->
            previewTone = null
            tone.stop()
        }
    }

    private inline fun resetSafely(block: () -> Unit) {
        try { block() } catch (_: IllegalStateException) {}
    }
}
