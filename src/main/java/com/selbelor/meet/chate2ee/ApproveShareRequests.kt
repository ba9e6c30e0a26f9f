package com.selbelor.meet.chate2ee

import com.selbelor.meet.chat.ChatStore

/** Approve the history-share request in this bundle for the conversation's members. */
suspend fun approveShareRequests(
    service: ChatE2EEService,
    bundle: ChatBundle,
    chat: ChatStore,
) {
    // The member cids are read from the chat store at the moment of approval.
    service.approveShare(bundle, chat.memberCids())
}
