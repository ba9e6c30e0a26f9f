package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState
import com.selbelor.meet.core.localizedDescription
import java.util.concurrent.CancellationException

// Opens the conversation for the picked recipients, switches to it and sends the drafted text.
// The busy flag is cleared whether it succeeds or not.
internal suspend fun chatNewChatScreenStart(chat: ChatStore, to: MutableState<List<String>>, groupName: MutableState<String>, text: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        val key = chat.conversation(to.value, groupName.value)
        // The draft is taken and cleared before switching and sending. If opening the conversation
        // throws, the draft is left as typed.
        val s = text.value; text.value = ""
        chat.path = listOf(ChatRoute.Conversation(key))
        chat.send(s, key)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        chat.note = e.localizedDescription
    } finally {
        busy.value = false
    }
}

// The new-chat screen's call buttons: call the picked people; `done` runs however it ends.
internal suspend fun startChatCall(chat: ChatStore, to: List<String>, video: Boolean, done: () -> Unit) {
    try {
        chat.call(to, video)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        chat.note = e.localizedDescription
    } finally {
        done()
    }
}
