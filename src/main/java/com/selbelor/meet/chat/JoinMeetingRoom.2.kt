package com.selbelor.meet.chat

/**
 * Joins the meeting's own room, passing true where conversation rows pass false.
 */
private suspend fun ChatStore.joinMeetingRoom(chat: ChatListSections.MeetingChat) = joinRoom(chat.meeting.room, true)
