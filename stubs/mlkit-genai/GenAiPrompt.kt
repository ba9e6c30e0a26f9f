/*
 * Stand-in for ML Kit GenAI's Prompt API (com.google.mlkit:genai-prompt), which no registry
 * serves: only the members notes/OnDeviceModel.kt uses. There is no on-device model here, so the
 * client answers every status check with "unavailable", a download fails at once and a prompt
 * throws [GenAiException] with NOT_AVAILABLE. Not part of the app.
 */
package com.google.mlkit.genai.prompt

import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.FeatureStatus
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** A text part of a prompt. */
class TextPart(val text: String)

/** One prompt with its settings. */
class GenerateContentRequest(val text: TextPart, val temperature: Float?) {
    class Builder(private val text: TextPart) {
        var temperature: Float? = null
        fun build() = GenerateContentRequest(text, temperature)
    }
}

/** Builds a request from a text part and the settings set in [init]. */
fun generateContentRequest(text: TextPart, init: GenerateContentRequest.Builder.() -> Unit = {}): GenerateContentRequest =
    GenerateContentRequest.Builder(text).apply(init).build()

/** One answer of the model. */
class Candidate(val text: String)

/** The model's answers to one prompt. */
class GenerateContentResponse(val candidates: List<Candidate>)

/** The on-device model client. */
interface GenerativeModel {
    /** One of the [FeatureStatus] values. */
    suspend fun checkStatus(): Int
    fun download(): Flow<DownloadStatus>
    suspend fun generateContent(request: GenerateContentRequest): GenerateContentResponse
}

/** Entry point for the Prompt API. */
object Generation {
    fun getClient(): GenerativeModel = Unavailable

    /** A client for a phone that has no on-device model. */
    private object Unavailable : GenerativeModel {
        private fun unavailable() =
            GenAiException("The on-device model is not available on this device.", GenAiException.NOT_AVAILABLE)

        override suspend fun checkStatus(): Int = FeatureStatus.UNAVAILABLE
        override fun download(): Flow<DownloadStatus> = flowOf(DownloadStatus.DownloadFailed(unavailable()))
        override suspend fun generateContent(request: GenerateContentRequest): GenerateContentResponse = throw unavailable()
    }
}
