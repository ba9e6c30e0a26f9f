package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState

/** Keeps [refreshing] set while [loadMeetings] runs. */
internal suspend fun reloadMeetings(chat: ChatStore, refreshing: MutableState<Boolean>) {
    refreshing.value = true
    // The finally clears the flag even if loadMeetings throws or is cancelled.
    try { chat.loadMeetings() } finally { refreshing.value = false }
}
