/*
 * Bridges ScreenShare's consent counter to the system dialog: each bump relaunches an effect that
 * opens the dialog, and the launcher's callback returns the result to consentResult.
 */
@file:JvmName("ScreenShareKt")

package com.selbelor.meet.callui

import android.media.projection.MediaProjectionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext

/**
 * Launches the system screen-capture consent dialog whenever [ScreenShare]
 * requests it, and hands the result back.
 */
@Composable
fun ScreenShareConsent() {
    val share = ScreenShare.shared
    val context = LocalContext.current
    val consent = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        share.consentResult(context.applicationContext, result.resultCode, result.data)
    }
    val request by share.consentRequest.collectAsState()
    // Keyed on the counter, so every new ask reruns the effect, even after an earlier dialog.
    LaunchedEffect(request) {
        // Zero means nothing was ever asked, and an expired or cancelled ask has cleared waiting,
        // so neither opens the dialog.
        if (request == 0 || !share.waiting.value) return@LaunchedEffect
        val manager = context.getSystemService(MediaProjectionManager::class.java)!!
        consent.launch(manager.createScreenCaptureIntent())
    }
}
