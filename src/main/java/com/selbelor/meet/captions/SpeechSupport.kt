/*
 * Asks the platform speech recognizer what it offers for one locale and packs the answer into four
 * flags. `check` first tests general and on-device availability, then queries an on-device
 * recognizer through a callback bridged into a coroutine. It uses `matches` to compare the
 * returned language tags with the wanted locale, and it may request a model download before
 * destroying the recognizer.
 */
package com.selbelor.meet.captions

import android.content.Context
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.SpeechRecognizer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Locale
import kotlin.coroutines.resume

data class SpeechSupport(
    val exists: Boolean,
    val available: Boolean,
    val onDevice: Boolean,
    val onDeviceLater: Boolean,
) {
    companion object {
        /** Reports what speech recognition offers for [localeID]. Starts an on-device model download
         *  when the language is supported on device but neither installed nor pending. */
        suspend fun check(context: Context, localeID: String): SpeechSupport {
            val exists = SpeechRecognizer.isRecognitionAvailable(context)
            // Without on-device recognition, the first two flags both take the general
            // availability and both on-device flags are false.
            if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
                return SpeechSupport(exists, exists, false, false)
            }
            // The recognizer is created only for this query and the download request, and the
            // finally block destroys it on every path, including cancellation.
            val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            val intent = SpeechTask.intent(localeID)
            try {
                val support = try {
                    suspendCancellableCoroutine<RecognitionSupport?> { continuation ->
                        recognizer.checkRecognitionSupport(
                            intent,
                            context.mainExecutor,
                            object : RecognitionSupportCallback {
                                override fun onSupportResult(recognitionSupport: RecognitionSupport) {
                                    // The isActive guards keep a late callback from resuming a
                                    // continuation that was already cancelled or resumed.
                                    if (continuation.isActive) continuation.resume(recognitionSupport)
                                }

                                override fun onError(error: Int) {
                                    if (continuation.isActive) continuation.resume(null)
                                }
                            },
                        )
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the caller's cancel still propagates, while any
                    // other failure becomes a null answer.
                    throw e
                } catch (_: Exception) {
                    null
                }

                // With no support answer, the locale is reported as on device and not pending.
                if (support == null) return SpeechSupport(true, true, true, false)
                val onDevice = matches(support.installedOnDeviceLanguages, localeID)
                val onDeviceLater =
                    !onDevice &&
                        (
                            matches(support.pendingOnDeviceLanguages, localeID) ||
                                matches(support.supportedOnDeviceLanguages, localeID)
                            )
                // Example: installed is empty, supported is ["en"] and localeID is "en-US", so
                // onDeviceLater is true, nothing is pending, and a download is requested.
                if (onDeviceLater && !matches(support.pendingOnDeviceLanguages, localeID)) {
                    recognizer.triggerModelDownload(intent)
                }
                val available =
                    onDevice ||
                        onDeviceLater ||
                        matches(support.onlineLanguages, localeID) ||
                        exists
                return SpeechSupport(available, exists || onDevice, onDevice, onDeviceLater)
            } finally {
                recognizer.destroy()
            }
        }

        /**
         * Example: with localeID "en-US", the tag "en" matches through the language-only rule,
         * while "en-GB" does not match.
         */
        internal fun matches(tags: List<String>, localeID: String): Boolean {
            val desired = Locale.forLanguageTag(localeID)
            return tags.any { tag ->
                // Exact tag match, or a tag without a region that has the same language.
                val candidate = Locale.forLanguageTag(tag)
                candidate.toLanguageTag().equals(desired.toLanguageTag(), ignoreCase = true) ||
                    (candidate.country.isEmpty() && candidate.language == desired.language)
            }
        }
    }
}
