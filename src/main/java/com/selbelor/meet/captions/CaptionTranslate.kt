package com.selbelor.meet.captions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/** Runs the shared caption translator whenever a non-empty target is set. */
@Composable
fun CaptionTranslationHost() {
    val translator = CaptionTranslator.shared
    val target by translator.target.collectAsState()
    // Keyed on target: a new target cancels the running translation, and an empty target stops it.
    LaunchedEffect(target) {
        if (target.isNotEmpty()) {
            translator.run(target)
        }
    }
}
