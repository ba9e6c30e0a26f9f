/*
 * Stand-in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie), which no
 * registry serves: only the members call/BackgroundEffect.kt uses. There is no segmentation model
 * here, so every frame's task fails with MlKitException UNAVAILABLE and the background effect's own
 * fallback (no effect) runs. Not part of the app.
 */
package com.google.mlkit.vision.segmentation

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer

/** The foreground confidence of each pixel, width × height floats. */
class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)

/** A segmenter client. */
interface Segmenter {
    fun process(image: InputImage): Task<SegmentationMask>
}

/** Entry point for segmentation. */
object Segmentation {
    fun getClient(options: SelfieSegmenterOptions): Segmenter = Unavailable

    /** A segmenter without a model. */
    private object Unavailable : Segmenter {
        override fun process(image: InputImage): Task<SegmentationMask> =
            Tasks.forException(MlKitException("The selfie segmentation model is not available.", MlKitException.UNAVAILABLE))
    }
}
