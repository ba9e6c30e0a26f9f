/*
 * Models where a notification leads: an invite, a message or a meeting.
 */
package com.selbelor.meet.core

import com.selbelor.meet.chat.NotifyMessageRef

/**
 * Sealed, so a when that covers every subclass needs no else branch.
 */
sealed class NotifyTarget {
    data class Invite(val id: String, val room: String) : NotifyTarget()
    data class Message(val ref: NotifyMessageRef) : NotifyTarget()
    data class Meeting(val meeting: ChatMeeting) : NotifyTarget()
}
