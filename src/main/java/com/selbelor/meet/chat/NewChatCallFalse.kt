/*
 * Calls the current recipients with false and clears busy only after the suspending call returns.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState

private suspend fun newChatCallFalse(chat: ChatStore, toDelegate: MutableState<List<String>>, busyDelegate: MutableState<Boolean>) {
    chat.call(toDelegate.value, false)
    busyDelegate.value = false
}
