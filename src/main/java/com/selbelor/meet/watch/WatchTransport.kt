/*
 * Pushes snapshots to the watch as urgent data items through the Wearable data client and answers
 * watch requests through whichever handler is currently registered. The watch gets an encoded
 * refusal whenever no handler can answer.
 */
package com.selbelor.meet.watch

import android.content.Context
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.tasks.await

object WatchTransport {
    /**
     * Volatile so that a handler set on one thread is seen by reply running on another.
     */
    @Volatile
    internal var handler: WatchRequestHandler? = null

    suspend fun publish(context: Context, snapshot: WatchSnapshot) {
        val request = PutDataRequest.create(WatchWire.snapshotPath).setUrgent()
        request.setData(WatchWire.encode(WatchSnapshot.serializer(), snapshot))
        Wearable.getDataClient(context).putDataItem(request).await()
    }

    suspend fun reply(request: ByteArray): ByteArray {
        // A missing handler and a null answer both produce the same refusal, which carries the
        // update text.
        val active = handler ?: return WatchWire.encode(WatchAnswer.refused(WatchWire.update))
        return WatchWire.encode(active.answer(request) ?: WatchAnswer.refused(WatchWire.update))
    }
}
