/*
 * Sets the refreshing flag while channels reload, and clears it even if loading throws.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState

suspend fun chatBrowseRefresh(store: ChatStore, refreshing: MutableState<Boolean>) {
    refreshing.value = true
    try {
        store.loadChannels()
    } finally {
        refreshing.value = false
    }
}
