/*
 * Shows a live back-camera preview and reads QR codes from it, passing the first code it reads to
 * the caller. InviteScanner owns a SurfaceView wrapped in ScannerSurface, which hands CameraX's
 * preview its drawing surface once both the camera request and a valid surface exist. A
 * DisposableEffect tied to the lifecycle owner waits for the camera provider, then binds a preview
 * and an analysis use case. Each analysed frame goes to an ML Kit barcode client on a single
 * background thread, and any code found is posted back to the main thread. The client, the
 * executor and the provider are handed to InviteScannerDisposable when the effect leaves.
 */
package com.selbelor.meet.views

import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors

/**
 * The camera's view with a QR reader on it: the back camera through CameraX, each frame read by
 * ML Kit. The first QR code read goes to [onCode] on the main thread. Needs the camera permission;
 * [InviteScannerDisposable] releases it all when the scanner leaves the screen.
 */
@Composable
fun InviteScanner(onCode: (String) -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The effect is keyed only on the lifecycle owner, so a new onCode lambda does not restart the
    // camera; the analyser reads latest.value when a code arrives.
    val latest = rememberUpdatedState(onCode)
    // Filled in only once the provider future completes, which can be after the effect started;
    // keeping it in State lets disposal see whatever provider has arrived by then.
    val provider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // Remembered so the same SurfaceView and its holder callback survive recomposition;
    // AndroidView's factory returns this view rather than building a new one.
    val surface = remember { ScannerSurface(SurfaceView(context)) }

    // Width fills the parent and height follows at 3:4, a portrait box.
    AndroidView(factory = { surface.view }, modifier = Modifier.fillMaxWidth().aspectRatio(3f / 4f))

    DisposableEffect(owner) {
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        )
        val executor = Executors.newSingleThreadExecutor()
        val main = Handler(Looper.getMainLooper())
        var found = false
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // If the provider cannot be obtained the listener returns before binding anything, so
            // the view stays empty.
            val cameras = try { future.get() } catch (_: Exception) { return@addListener }
            provider.value = cameras
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(surface) }
            // KEEP_ONLY_LATEST drops frames that arrive while one is still being analysed, so a
            // slow ML Kit pass never builds a queue.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            // CameraX does not deliver the next frame until this ImageProxy is closed, so every
            // path below ends in frame.close().
            analysis.setAnalyzer(executor) { frame ->
                @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
                val image = frame.image
                if (image == null) {
                    frame.close()
                    return@setAnalyzer
                }
                // The rotation is passed along so ML Kit reads the frame upright whatever the
                // sensor orientation.
                scanner.process(InputImage.fromMediaImage(image, frame.imageInfo.rotationDegrees))
                    .addOnSuccessListener { codes ->
                        val code = codes.firstNotNullOfOrNull { it.rawValue } ?: return@addOnSuccessListener
                        // Analysis runs on the executor thread; the callback and the found flag
                        // are only touched on the main thread, so two frames cannot both deliver a
                        // code.
                        main.post {
                            // One code per scan: later frames may read it again before the
                            // scanner is gone.
                            if (!found) {
                                found = true
                                latest.value(code)
                            }
                        }
                    }
                    .addOnCompleteListener { frame.close() }
            }
            try {
                // ProcessCameraProvider is shared by the whole process, so earlier bindings are
                // cleared before this preview and analysis pair is bound to the owner's lifecycle.
                cameras.unbindAll()
                cameras.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (_: Exception) {
                // No back camera: the view stays dark and Cancel closes it.
            }
        }, ContextCompat.getMainExecutor(context))
        // The returned object receives the ML Kit client, the analysis executor and the provider
        // state, the things this effect created or obtained.
        InviteScannerDisposable(scanner, executor, provider)
    }
}

/** Hands the camera preview the surface of a SurfaceView, once that surface exists. */
private class ScannerSurface(val view: SurfaceView) : Preview.SurfaceProvider, SurfaceHolder.Callback {
    private var request: SurfaceRequest? = null

    init {
        view.holder.addCallback(this)
    }

    override fun onSurfaceRequested(request: SurfaceRequest) {
        // A newer request replaces an unanswered one, which is told it will get no surface so
        // CameraX does not wait on it.
        this.request?.willNotProvideSurface()
        this.request = request
        // Sizes the SurfaceView's buffer to the camera's output; a size change fires
        // surfaceChanged, which calls offer again.
        view.holder.setFixedSize(request.resolution.width, request.resolution.height)
        offer()
    }

    /**
     * Called from both the camera side and the surface side, so whichever becomes ready last hands
     * the surface over; clearing request first makes each request answered at most once.
     */
    private fun offer() {
        val r = request ?: return
        val holder = view.holder
        if (!holder.surface.isValid) return
        request = null
        r.provideSurface(holder.surface, ContextCompat.getMainExecutor(view.context)) {}
    }

    override fun surfaceCreated(holder: SurfaceHolder) = offer()
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = offer()
    override fun surfaceDestroyed(holder: SurfaceHolder) {}
}
