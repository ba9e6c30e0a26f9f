/*
 * Stand-in for ML Kit selfie segmentation's options (com.google.mlkit:segmentation-selfie), which
 * no registry serves: only the members call/BackgroundEffect.kt uses. Not part of the app.
 */
package com.google.mlkit.vision.segmentation.selfie

/** How the segmenter is to run. */
class SelfieSegmenterOptions private constructor(val detectorMode: Int) {
    class Builder {
        private var mode = STREAM_MODE
        fun setDetectorMode(mode: Int) = apply { this.mode = mode }
        fun build() = SelfieSegmenterOptions(mode)
    }

    companion object {
        const val STREAM_MODE = 1
    }
}
