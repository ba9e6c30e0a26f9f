package com.selbelor.meet.watch

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.wearable.WearableListenerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Answers request/reply from the watch over the Wearable Data Layer.
 * The watch sends to `/aw1/req`; this hands that payload to [WatchTransport.reply] and
 * completes the returned task with its reply.
 */
class WatchRequestService : WearableListenerService() {

    override fun onRequest(nodeId: String, path: String, request: ByteArray): Task<ByteArray>? {
        // Only requests on /aw1/req get a reply task; any other path returns null.
        if (path != "/aw1/req") return null
        val tcs = TaskCompletionSource<ByteArray>()
        scope.launch {
            val reply = WatchTransport.reply(request)
            tcs.setResult(reply)
        }
        return tcs.task
    }

    private companion object {
        /**
         * Shared by all service instances; the SupervisorJob keeps one failed request from
         * cancelling the others.
         */
        val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }
}
