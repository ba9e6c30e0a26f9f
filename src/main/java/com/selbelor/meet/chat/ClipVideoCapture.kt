package com.selbelor.meet.chat

import android.content.Context
import android.content.pm.PackageManager
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import com.selbelor.meet.core.MeetError
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The capture session behind a chat video clip — a camera recording straight to a file,
 * with the microphone composed into the same recording.
 *
 * CameraX owns the session lifecycle, so [configure] binds against a small lifecycle owner
 * this object keeps itself — the library needs one even when nothing is on screen.
 */
class ClipVideoCapture {
    private var capture: VideoCapture<Recorder>? = null
    val session: Preview by lazy { Preview.Builder().build() }
    private val owner: ClipCameraLifecycle by lazy { ClipCameraLifecycle() }
    private var configured = false
    private var recording: Recording? = null
    private var finalized: CompletableDeferred<Boolean>? = null
    private var url: File? = null

    // Picks the front camera, else the back one, and binds the preview and video capture to
    // [owner]. A missing camera or microphone, or a binding the library rejects, throws a
    // typed error message.
    suspend fun configure() {
        // Idempotent: once a bind has succeeded, later calls return without querying the provider
        // again.
        if (configured) return
        val context: Context =
            ChatDataInit.context ?: throw MeetError.Message("The camera is not available.")
        val provider = cameraProvider(context)
        // A camera whose availability cannot be queried counts as absent.
        val selector =
            listOf(CameraSelector.DEFAULT_FRONT_CAMERA, CameraSelector.DEFAULT_BACK_CAMERA)
                .firstOrNull { runCatching { provider.hasCamera(it) }.getOrDefault(false) }
                ?: throw MeetError.Message("The camera is not available.")
        // Checked before binding, so a device without a microphone fails here rather than when a
        // take starts with audio enabled.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            throw MeetError.Message("The microphone is not available.")
        }
        val recorder =
            Recorder
                .Builder()
                // HD where the camera offers it, else the next lower quality.
                .setQualitySelector(
                    QualitySelector.from(Quality.HD, FallbackStrategy.lowerQualityThan(Quality.HD)),
                )
                .setTargetVideoEncodingBitRate(videoBitrate)
                .build()
        val videoCapture = VideoCapture.Builder(recorder).setTargetRotation(Surface.ROTATION_0).build()
        try {
            provider.bindToLifecycle(owner, selector, session, videoCapture)
        } catch (e: Exception) {
            // A binding the library rejects on this device reads as a failed start.
            throw MeetError.Message("The camera could not start.")
        }
        // Set only after a successful bind, so a failed configure leaves this object unconfigured
        // and the call can be retried.
        capture = videoCapture
        configured = true
    }

    // Resumes the owner's lifecycle so the bound camera runs.
    fun startRunning() = owner.resume()

    /**
     * Before configure the owner was never resumed, so there is nothing to pause.
     */
    fun stopRunning() {
        if (configured) owner.pause()
    }

    // Begin recording to [url] with the microphone. [finalized] completes with whether the
    // finalized file is usable.
    fun begin(url: File) {
        val context = ChatDataInit.context ?: throw MeetError.Message("The camera could not start.")
        val capture = capture ?: throw MeetError.Message("The camera could not start.")
        this.url = url
        // A fresh deferred for each take. The listener holds this local and the url parameter
        // rather than the fields, so a late finalize from an earlier take cannot complete the
        // current one.
        val done = CompletableDeferred<Boolean>()
        finalized = done
        val current =
            capture.output
                .prepareRecording(context, FileOutputOptions.Builder(url).build())
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(context)) { event ->
                    if (event is VideoRecordEvent.Finalize) {
                        val usable =
                            event.error == VideoRecordEvent.Finalize.ERROR_NONE ||
                                // An inactive source or a size or duration ceiling still
                                // leaves a cut; the byte count below decides whether anything
                                // was written.
                                event.error == VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE ||
                                event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED ||
                                event.error == VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED
                        // Even a clean finalize counts as unusable when the file is empty, e.g.
                        // ERROR_NONE with 0 bytes yields false.
                        done.complete(usable && url.length() > 0)
                    }
                }
        recording = current
    }

    // Stop and return whether the recording finalized into a usable file. Bounded: a
    // finalize that never arrives returns false rather than hanging on a file that is not
    // coming.
    suspend fun finish(): Boolean {
        val current = recording
        val done = finalized
        // Cleared before stopping, so a second finish call takes the early-return path and returns
        // false instead of stopping twice.
        recording = null
        if (current == null || done == null) {
            reset()
            return false
        }
        current.stop()
        // Waits at most 10 seconds. A finalize arriving later completes a deferred nobody awaits
        // any more.
        val ok = withTimeoutOrNull(10_000) { done.await() } ?: false
        reset()
        return ok
    }

    private fun reset() {
        recording = null
        finalized = null
        url = null
    }

    // ProcessCameraProvider.getInstance returns a future; suspend for the provider so
    // configuring reads as one step rather than a callback landing mid-flow.
    private suspend fun cameraProvider(context: Context): ProcessCameraProvider =
        suspendCancellableCoroutine { continuation ->
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener(
                {
                    try {
                        // Runs on the main executor. Any failure from get surfaces as a typed
                        // error instead of a raw exception.
                        continuation.resumeWith(Result.success(future.get()))
                    } catch (_: Exception) {
                        continuation.resumeWith(
                            Result.failure(MeetError.Message("The camera is not available.")),
                        )
                    }
                },
                ContextCompat.getMainExecutor(context),
            )
        }

    companion object {
        // Target video encoding bitrate, 1.5 Mb/s.
        const val videoBitrate = 1_500_000
    }
}
