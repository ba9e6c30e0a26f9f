/*
 * Both functions join the meeting's room, passing true as joinRoom's second argument.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatMeeting

internal suspend fun joinMeetingRoom(chat: ChatStore, m: ChatMeeting) = chat.joinRoom(m.room, true)

private suspend fun ChatStore.joinMeetingRoom(chat: ChatListSections.MeetingChat) = joinRoom(chat.meeting.room, true)
