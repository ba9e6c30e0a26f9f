/*
 * Suspending block that asks the docs store to load the document list for one conversation key.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey

import kotlinx.coroutines.CoroutineScope

private class ChatDocsListLoadLambda(
    private val store: ChatDocsStore,
    private val key: ChatConvKey,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { store.loadList(key) }
}
