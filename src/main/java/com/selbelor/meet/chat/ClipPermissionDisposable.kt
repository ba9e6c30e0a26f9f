/*
 * Undoes a permission-requester override when its effect leaves the composition, and wakes any
 * caller still suspended in the ask flow with an empty result.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.DisposableEffectResult

import kotlinx.coroutines.CompletableDeferred

/**
 * 卸载 effect:把 permission requester 复位回
 * 我们安装之前的样子。
 */
class ClipPermissionDisposable(
    private val recorder: ClipRecorder,
    private val ask: suspend (List<String>) -> Map<String, Boolean>,
    private val previous: suspend (List<String>) -> Map<String, Boolean>,
    private val waiting: Array<CompletableDeferred<Map<String, Boolean>>?>,
) : DisposableEffectResult {
    override fun dispose() {
        // 只有在最新安装的那个还是我们自己的时才复位。
        if (recorder.permissionRequester === ask) {
            recorder.permissionRequester = previous
        }
        // 解除所有在等待的 ask 调用方,让它们的协程离开挂起点。
        waiting[0]?.complete(emptyMap())
        // Clearing the slot means the next request starts with no stale waiter.
        waiting[0] = null
    }
}
