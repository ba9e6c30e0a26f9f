@file:JvmName("ChatTranslateKt")

package com.selbelor.meet.chat

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Suspends on a Play Services [Task] until it succeeds, fails or is cancelled. */
internal suspend fun <T> Task<T>.awaitTask(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
    // A cancelled Task cancels the coroutine, so the caller gets a CancellationException instead
    // of a value.
    addOnCanceledListener { cont.cancel() }
}
