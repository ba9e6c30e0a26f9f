package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.getLocalizedDescription
import java.util.concurrent.CancellationException

/** Add the picked people to the open group. When that yields a different
 *  conversation key, moves to it; failure is shown as a note. */
suspend fun addPeopleAndOpen(
    chat: ChatStore,
    picked: List<String>,
    key: ChatConvKey,
) {
    try {
        val newKey = chat.addPeople(picked, key)
        if (newKey != key) chat.open(newKey)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; otherwise the general catch below
        // would swallow it as a note.
        throw e
    } catch (e: Exception) {
        chat.note = e.getLocalizedDescription()
    }
}
