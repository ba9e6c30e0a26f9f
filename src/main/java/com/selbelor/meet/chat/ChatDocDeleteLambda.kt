/*
 * Suspending block that deletes one document of a conversation through the docs store.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey

import kotlinx.coroutines.CoroutineScope

private class ChatDocDeleteLambda(
    private val store: ChatDocsStore,
    private val key: ChatConvKey,
    private val doc: String,
    private val onClose: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // onClose runs only when delete returns true; a false result leaves the caller's view
        // open.
        if (store.delete(key, doc)) onClose()
    }
}
