/*
 * Adds picked people to a conversation, reporting any failure through chat.note rather than
 * throwing.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.localizedDescription

suspend fun addPeopleToConversation(chat: ChatStore, picked: List<String>, key: ChatConvKey) {
    try {
        val newKey = chat.addPeople(picked, key)
        // Opens the key addPeople returns only when it differs from the one passed in.
        if (newKey != key) chat.open(newKey)
    } catch (e: Exception) {
        chat.note = e.localizedDescription
    }
}
