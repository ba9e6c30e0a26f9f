package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey

/**
 * Joins the room that callRoom resolves for this key, with the camera off.
 */
suspend fun joinCallRoom(chat: ChatStore, key: ChatConvKey) {
    val s = chat.callRoom(key)
    chat.joinRoom(s, false)
}
