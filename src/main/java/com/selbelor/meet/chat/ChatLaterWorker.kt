package com.selbelor.meet.chat

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The background wake. Runs the chat store's background refresh on the main dispatcher. */
class ChatLaterWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Success is returned once the refresh completes, so WorkManager does not retry this run.
        withContext(Dispatchers.Main) { ChatStore.backgroundRefresh() }
        return Result.success()
    }
}
