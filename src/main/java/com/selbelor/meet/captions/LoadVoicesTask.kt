/*
 * Forwards voice loading to loadVoices, passing the caption service and both state holders through
 * unchanged under the same names.
 */
package com.selbelor.meet.captions

import androidx.compose.runtime.MutableState

suspend fun loadVoicesTask(
    captions: CaptionService,
    loadingVoices: MutableState<Boolean>,
    voicesError: MutableState<String?>,
) {
    loadVoices(
        captions = captions,
        loadingVoices = loadingVoices,
        voicesError = voicesError,
    )
}
