/*
 * Joins the given meeting's room, with true as joinRoom's second argument.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatMeeting

suspend fun ChatStore.joinUpNextRoom(meeting: ChatMeeting) {
    joinRoom(meeting.room, true)
}
