package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.ChatChannel

/** The member-list answer when someone says the list is right. */
suspend fun answerBaselineYes(
    service: ChatE2EEService,
    channel: ChatChannel,
) {
    // Passing true confirms the list; answerBaselineNo passes false for the same channel.
    service.answerBaseline(channel, true)
}
