package com.selbelor.meet.chat

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Conversations the app should open, delivered as one-off events rather than kept state. */
object LucidOpenChat {
    /**
     * There is no replay, so an id posted while nothing collects is lost.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 16)

    val events: SharedFlow<String> = _events.asSharedFlow()

    /** Asks the app to open the conversation [id]; dropped if the buffer is full. */
    fun post(id: String) {
        // The result is ignored: post never suspends, and a full buffer drops the id.
        _events.tryEmit(id)
    }
}
