package com.selbelor.meet.captions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Fixed content lambdas shared by the voices screen. */
internal object VoicesViewComposableSingletons {
    /** Content of the button that removes the stored key. */
    val removeLabel: @Composable RowScope.() -> Unit = {
        Text("Remove", color = Color.Red)
    }

    /** Label of the API key field. */
    val apiKeyLabel: @Composable () -> Unit = {
        Text("ElevenLabs API key")
    }

    /** Icon of the voice test button. */
    val testVoiceIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.VolumeUp, contentDescription = "Test voice")
    }
}
