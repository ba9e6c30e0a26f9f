/*
 * Leaves the conversation by key when channel is true, and otherwise archives it.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConversation

private suspend fun leaveOrArchive(store: ChatStore, c: ChatConversation, channel: Boolean) {
    if (channel) store.leave(c.key) else store.archive(c.key)
}
