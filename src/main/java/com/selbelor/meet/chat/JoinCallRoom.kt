package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey

/**
 * Joins the room that callRoom resolves for this key, sending no password.
 */
suspend fun joinCallRoom(chat: ChatStore, key: ChatConvKey) {
    val s = chat.callRoom(key)
    joinRoom(chat, s, password = null)
}
