/*
 * Handles a seek-bar drag: f is a fraction of the clip, so f 0.5 with duration 60.0 seeks to 30.0,
 * after chatClipPlayerEnsureLoaded has finished.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState

import com.selbelor.meet.core.ChatFile

import java.io.File

/**
 * 用户拖 seek 条：确保文件已下载完，然后跳到对应位置。
 */
suspend fun chatClipPlayerSeek(
    playback: ClipPlayback,
    f: Double,
    duration: Double,
    chat: ChatStore,
    file: ChatFile,
    verdict: MutableState<Boolean?>,
    loading: MutableState<Boolean>,
    downloaded: MutableState<File?>,
    error: MutableState<String?>,
) {
    chatClipPlayerEnsureLoaded(playback, chat, file, verdict, loading, downloaded, error)
    playback.seek(f * duration)
}
