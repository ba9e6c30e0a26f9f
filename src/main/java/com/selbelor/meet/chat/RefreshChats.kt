/*
 * Runs a store refresh while a Compose state flag is held true.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState

private suspend fun ChatStore.refreshChats(refreshing: MutableState<Boolean>) {
    refreshing.value = true
    try {
        refresh()
    } finally {
        refreshing.value = false
    }
}
