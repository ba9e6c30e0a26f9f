/*
 * Passes the conversation key, optional thread and store straight to the recorder's send.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey

internal suspend fun sendClip(
    recorder: ClipRecorder,
    key: ChatConvKey,
    thread: String?,
    chat: ChatStore,
) {
    recorder.send(key, thread, chat)
}
