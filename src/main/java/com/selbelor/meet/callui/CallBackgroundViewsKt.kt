/*
 * Reads a user-picked image off the main thread, stores it in the background library and applies
 * it to the call stage, using the adding flag to show work in progress and the message state to
 * report the outcome.
 */
package com.selbelor.meet.callui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.selbelor.meet.call.CallBackgroundLibrary
import com.selbelor.meet.call.CallStage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the picked image, adds it to the library and sets it as the stage background. */
internal suspend fun pickBackground(
    bgLibrary: CallBackgroundLibrary,
    stage: CallStage,
    adding: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    message: MutableState<String>,
) {
    adding.value = true
    try {
        val raw = withContext(Dispatchers.IO) {
            try {
                // A missing stream or any read error gives null, which leads to the
                // unreadable-picture message instead of the outer catch.
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } catch (_: Exception) {
                null
            }
        }
        if (raw != null) {
            val bg = bgLibrary.add(raw)
            message.value = ""
            stage.setBackground(bg.raw)
        } else {
            message.value = "This picture could not be read."
        }
    } catch (error: Exception) {
        message.value = error.message ?: error.toString()
    } finally {
        // This runs in finally so the busy flag clears even when adding to the library or setting
        // the background throws.
        adding.value = false
    }
}
