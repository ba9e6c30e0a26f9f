package com.selbelor.meet.watch

/** A request from the watch, answered by the phone. */
internal interface WatchRequestHandler {
    /** Answer one request. */
    suspend fun answer(request: ByteArray): WatchAnswer
}
