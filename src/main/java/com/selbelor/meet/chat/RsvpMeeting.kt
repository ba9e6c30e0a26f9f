package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatMeeting

/** RSVP to [m] with [tag]. */
internal suspend fun rsvpMeeting(chat: ChatStore, m: ChatMeeting, tag: String) {
    // tag is passed on unchanged, with no check here.
    chat.rsvp(m, tag)
}
