package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatMeeting

/** Cancel the meeting, then dismiss. */
internal suspend fun cancelMeetingAndDismiss(chat: ChatStore, m: ChatMeeting, dismiss: () -> Unit) {
    // dismiss runs only after cancelMeeting returns; if it throws, dismiss is skipped.
    chat.cancelMeeting(m); dismiss()
}
