package com.selbelor.meet.callui

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult

/** Removes the touch-exploration listener when the effect leaves the composition. */
class TouchExplorationDisposable(
    private val am: AccessibilityManager,
    private val l: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Removes the exact listener instance that was registered, so it does not stay attached
        // after the effect ends.
        am.removeTouchExplorationStateChangeListener(l)
    }
}
