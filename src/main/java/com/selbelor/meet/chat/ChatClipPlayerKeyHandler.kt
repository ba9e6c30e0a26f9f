/*
 * Maps key presses in the full-screen clip overlay to playback actions. The handler is a plain
 * function object, so it can go wherever a KeyEvent-to-Boolean callback is expected. Only key-down
 * events are acted on, and the Boolean result says whether the event was consumed.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.selbelor.meet.core.ChatFile

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * 全屏覆盖层的键盘控制:空格 = 播放 / 暂停;左右方向键 = 后退 / 快进 5 秒。
 */
class ChatClipPlayerKeyHandler(
    private val playback: ClipPlayback,
    private val playable: Boolean,
    private val clip: ChatClip,
    private val scope: CoroutineScope,
    private val chat: ChatStore,
    private val file: ChatFile,
    private val verdict: MutableState<Boolean?>,
    private val loading: MutableState<Boolean>,
    private val downloaded: MutableState<File?>,
    private val error: MutableState<String?>,
    private val fullScreen: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Ignoring key-up means each press acts once rather than on both down and up.
        if (event.type != KeyEventType.KeyDown) return false
        return when {
            event.key == Key.Spacebar -> {
                chatClipPlayerTogglePlay(playable, clip, scope, playback, chat, file, verdict, loading, downloaded, error, fullScreen)
                true
            }
            event.key == Key.DirectionLeft -> {
                // Skip amounts are signed seconds: -5.0 goes back and 5.0 goes forward.
                playback.skip(-5.0)
                true
            }
            event.key == Key.DirectionRight -> {
                playback.skip(5.0)
                true
            }
            else -> false
        }
    }
}
