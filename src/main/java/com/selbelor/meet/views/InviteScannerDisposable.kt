package com.selbelor.meet.views

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService

/// Releases the scanner's camera binding, ML Kit session, and executor when
/// the scanner leaves the screen.
class InviteScannerDisposable(
    private val scanner: BarcodeScanner,
    private val executor: ExecutorService,
    private val providerDelegate: MutableState<ProcessCameraProvider?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Null when no provider was ever obtained; then there is nothing to unbind.
        providerDelegate.value?.unbindAll()
        scanner.close()
        // shutdown() accepts no new tasks but lets already queued ones run.
        executor.shutdown()
    }
}
