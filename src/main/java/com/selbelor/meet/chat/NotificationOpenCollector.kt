package com.selbelor.meet.chat

import kotlinx.coroutines.flow.FlowCollector

/** Hands each notification open id to [ChatStore.openFromNotification]. */
internal class NotificationOpenCollector(private val store: ChatStore) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Ids are forwarded in emission order; emit returns only after this call does.
        store.openFromNotification(value)
    }
}
