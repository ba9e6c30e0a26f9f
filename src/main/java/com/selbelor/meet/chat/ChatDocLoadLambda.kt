/*
 * Suspending block that has the docs store load one document, identified by conversation key and
 * doc id.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey

import kotlinx.coroutines.CoroutineScope

private class ChatDocLoadLambda(
    private val store: ChatDocsStore,
    private val key: ChatConvKey,
    private val doc: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { store.load(key, doc) }
}
