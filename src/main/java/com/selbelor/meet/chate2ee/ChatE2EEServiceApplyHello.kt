package com.selbelor.meet.chate2ee

import kotlinx.coroutines.CoroutineScope

/** Refreshes the shared org AI assistant. */
internal val chatE2EEServiceApplyHello: suspend CoroutineScope.() -> Unit = {
    OrgAIAssistant.shared.refresh()
}
