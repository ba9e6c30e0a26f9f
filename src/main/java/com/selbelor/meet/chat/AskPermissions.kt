/*
 * Turns a permission request into a suspend call: a fresh deferred is parked in slot 0 of the
 * shared array, the launcher fires, and the call resumes once that deferred is completed.
 */
package com.selbelor.meet.chat

import androidx.activity.compose.ManagedActivityResultLauncher

import kotlinx.coroutines.CompletableDeferred

/**
 * 请求权限:启动 launcher,挂起直到它的回调把"用户选择"传回来。
 */
internal suspend fun askPermissions(
    waiting: Array<CompletableDeferred<Map<String, Boolean>>?>,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissions: List<String>,
): Map<String, Boolean> {
    val deferred = CompletableDeferred<Map<String, Boolean>>()
    // 已有在等待的请求被取代——完成它而不采纳
    // 这样它的调用方就不会永远挂起。
    waiting[0]?.complete(emptyMap())
    waiting[0] = deferred
    launcher.launch(permissions.toTypedArray())
    return deferred.await()
}
