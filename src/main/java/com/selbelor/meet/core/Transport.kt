package com.selbelor.meet.core

import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Response
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * How the app's HTTP clients are set up and which addresses they may reach: every client
 * starts ephemeral (no cache, no cookies, nothing shared), and a service is reached only over
 * https on a host its own rule accepts.
 */
object TransportPolicy {
    /** A fresh client builder with no disk cache and no cookie store. */
    fun ephemeral(): OkHttpClient.Builder =
        OkHttpClient.Builder().cache(null).cookieJar(CookieJar.NO_COOKIES)

    /** True when [url] is https and [hosts] accepts its host. */
    fun allows(url: HttpUrl, hosts: (String) -> Boolean): Boolean = url.isHttps && hosts(url.host)

    /** The same for a URL string; one that does not parse is refused. */
    fun allows(url: String, hosts: (String) -> Boolean): Boolean =
        url.toHttpUrlOrNull()?.let { allows(it, hosts) } ?: false
}

/** Runs the call without blocking the thread. A failure throws its IOException; cancelling
 *  the coroutine cancels the call, and a response that arrives too late is closed. */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            cont.resume(response) { _, r, _ -> r.close() }
        }

        override fun onFailure(call: Call, e: IOException) {
            if (!cont.isCancelled) cont.resumeWithException(e)
        }
    })
}
