/*
 * Calls the current recipients with true and clears busy only after the suspending call returns.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState

private suspend fun newChatCallTrue(chat: ChatStore, toDelegate: MutableState<List<String>>, busyDelegate: MutableState<Boolean>) {
    chat.call(toDelegate.value, true)
    busyDelegate.value = false
}
