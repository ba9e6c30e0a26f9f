package com.selbelor.meet.chate2ee

import kotlinx.coroutines.CoroutineScope

/** Reloads the shared service's local store when the receiver fires. */
internal val chatE2EEServiceOnReceiveLoad: suspend CoroutineScope.() -> Unit = {
    ChatE2EEService.shared.loadStore()
}
