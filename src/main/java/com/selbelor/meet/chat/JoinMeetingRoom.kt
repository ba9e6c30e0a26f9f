package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatMeeting

/**
 * Joins the meeting's room, always passing true as the third argument.
 */
internal suspend fun joinMeetingRoom(chat: ChatStore, m: ChatMeeting) = joinRoom(chat, m.room, true)
