package com.selbelor.meet.core

/** A short background keep-alive window for notification work. */
interface NotifyBackgroundTask {
    /** Open a keep-alive window named [name]; call the returned closure to close it. */
    fun begin(name: String): () -> Unit
}
