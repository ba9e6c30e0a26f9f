/*
 * Wipes local chat account data in a fixed order. It clears in-memory store state, E2EE state, the
 * optional docs and notify hooks, the local store, the files directory on disk and all
 * notifications.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.chate2ee.ChatE2EEService
import com.selbelor.meet.chate2ee.ChatLocalStore
import com.selbelor.meet.notify.NotifyCenter

object ChatAccountWipe : com.selbelor.meet.core.ChatAccountWipe {
    override fun run() {
        // If no store is current, in-memory clearing is skipped and the rest still runs.
        ChatStore.current?.clearAccountState()
        ChatE2EEService.shared.wipeAll()
        ChatHooks.docsWipe?.invoke()
        ChatLocalStore.wipe()
        ChatHooks.notify?.wipeCache()
        ChatStore.filesRoot.deleteRecursively()
        NotifyCenter.removeAll()
    }
}
