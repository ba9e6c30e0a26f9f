/*
 * Stops an animated image drawable when its Compose disposable effect ends; other drawables are
 * left untouched.
 */
package com.selbelor.meet.chat

import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import androidx.compose.runtime.DisposableEffectResult

class AnimatedDrawableDisposable(private val drawable: Drawable) : DisposableEffectResult {
    override fun dispose() {
        if (drawable is AnimatedImageDrawable) {
            drawable.stop()
        }
    }
}
