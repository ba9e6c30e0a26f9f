package com.selbelor.meet.core

/** The stored state the notification side reads. */
interface NotifyCache {
    /**
     * Null means no call state is stored.
     */
    fun loadCallState(): NotifyCallState?
}
