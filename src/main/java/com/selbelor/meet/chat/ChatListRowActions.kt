package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConversation
import com.selbelor.meet.core.ChatMeeting

/** Callbacks and the joining flag for a chat list row. */
class ChatListRowActions(
    val onConfirm: (ChatConversation) -> Unit,
    val onNewSection: (String) -> Unit,
    val onMeetingDetail: (ChatMeeting) -> Unit,
    val joiningOff: Boolean,
)
