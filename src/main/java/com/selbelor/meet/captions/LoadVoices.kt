package com.selbelor.meet.captions

import androidx.compose.runtime.MutableState
import com.selbelor.meet.core.localizedDescription
import kotlin.coroutines.cancellation.CancellationException

/**
 * Loads the ElevenLabs voices into [captions], keeping [loadingVoices] set while it runs. An
 * account with no voices, or a failed request, leaves its words in [voicesError]; a good load
 * clears it.
 */
suspend fun loadVoices(
    captions: CaptionService,
    loadingVoices: MutableState<Boolean>,
    voicesError: MutableState<String?>,
) {
    loadingVoices.value = true
    try {
        captions.loadVoices()
        voicesError.value = if (captions.voices.value.isEmpty()) "No voices on this ElevenLabs account." else null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        voicesError.value = e.localizedDescription
    }
    loadingVoices.value = false
}
