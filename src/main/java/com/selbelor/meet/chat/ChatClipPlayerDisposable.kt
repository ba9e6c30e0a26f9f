/*
 * Tears down a clip's playback when its Compose effect leaves: stop first, then release.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.DisposableEffectResult

/** 处置效果:停止 + 释放底层播放器。 */
class ChatClipPlayerDisposable(private val playback: ClipPlayback) : DisposableEffectResult {
    override fun dispose() {
        playback.stop()
        playback.release()
    }
}
