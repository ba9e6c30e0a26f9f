/*
 * Sends a scheduled item immediately by passing its id to sendScheduledNow.
 */
package com.selbelor.meet.chat

suspend fun ChatStore.sendScheduledItemNow(scheduled: ChatScheduledItem) {
    sendScheduledNow(scheduled.id)
}
