package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.ChatChannel

/** The member-list answer when someone says the list is wrong: sending pauses. */
suspend fun answerBaselineNo(
    service: ChatE2EEService,
    channel: ChatChannel,
) {
    // Passing false is the rejecting answer, which pauses sending in this conversation.
    service.answerBaseline(channel, false)
}
