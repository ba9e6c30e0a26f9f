package com.selbelor.meet.callui

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

// Clears the keep-screen-on window flag when the effect is disposed.
internal class ClearWindowFlag(private val window: Window?) : DisposableEffectResult {
    /**
     * A null window makes this a no-op. Other window flags stay set.
     */
    override fun dispose() { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
}
