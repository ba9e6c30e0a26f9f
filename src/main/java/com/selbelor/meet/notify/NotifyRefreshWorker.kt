package com.selbelor.meet.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Thin periodic worker — the platform scheduler only; all refresh work lives in
 * [NotifyRefresh.work].
 */
class NotifyRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // The result is ignored, so a run that caught up nothing still reports success.
        NotifyRefresh.work(applicationContext)
        return Result.success() // a throw surfaces as failure
    }
}
