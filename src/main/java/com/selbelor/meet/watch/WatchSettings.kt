package com.selbelor.meet.watch

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.selbelor.meet.views.FormSection

/**
 * The Settings section for the watch: whether the watch feature is on, whether a watch is paired and whether
 * Lucid is installed on it. Shows nothing where the watch link is not supported.
 */
@Composable
fun WatchSettingsSection() {
    val link = WatchLink.shared
    // Returning here means the watch state is never collected on devices without the link.
    if (!link.supported) return
    // Each collected flow recomposes the section when it changes.
    val gate by link.gate.collectAsState()
    val paired by link.paired.collectAsState()
    val installed by link.installed.collectAsState()

    // Refresh the watch state once when this section appears.
    LaunchedEffect(Unit) { link.changed() }

    // The effect above runs only when the section enters composition, not on every recomposition.
    FormSection(WatchSettingsWords.title) {
        WatchSettingsWords.lines(gate, paired, installed).forEach { line ->
            Text(line)
        }
    }
}
