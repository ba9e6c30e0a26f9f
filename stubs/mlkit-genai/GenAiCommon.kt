/*
 * Stand-in for ML Kit GenAI's common classes (com.google.mlkit:genai-common), which no registry
 * serves: only the members notes/OnDeviceModel.kt uses. Together with the prompt stand-in it
 * reports the on-device model (Gemini Nano through AICore) as unavailable, so the app's own
 * "cannot make meeting notes" paths run. Not part of the app.
 */
package com.google.mlkit.genai.common

/** A failure of the GenAI API, with ML Kit's error code. */
class GenAiException(message: String, val errorCode: Int) : Exception(message) {
    companion object {
        /** The feature is not available on this device. */
        const val NOT_AVAILABLE = 8
    }
}

/** What a model download reports while it runs. */
sealed class DownloadStatus {
    object DownloadCompleted : DownloadStatus()
    class DownloadFailed(val e: GenAiException) : DownloadStatus()
}

/** Values of a feature status check. */
object FeatureStatus {
    const val UNAVAILABLE = 0
}
