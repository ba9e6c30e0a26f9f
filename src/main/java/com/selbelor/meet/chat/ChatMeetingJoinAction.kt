package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatMeeting

/** A meeting's [ChatMeeting.room] is already the room name, so joining it
 * delegates to [joinRoom] with the same room id. */
suspend fun ChatStore.joinChatMeeting(meeting: ChatMeeting) {
    // The room id is passed through unchanged; no lookup or mapping happens here.
    joinRoom(meeting.room, true)
}
