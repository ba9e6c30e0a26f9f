/*
 * Starts a meeting at once by calling meetNow on the store with true.
 */
package com.selbelor.meet.chat

internal suspend fun startMeetNow(chat: ChatStore) = chat.meetNow(true)
