package com.selbelor.meet.core

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The session for the central service: redirects are followed by hand and
 * only while the transport policy allows the target for [hosts].
 */
class ServiceSession(timeoutSeconds: Long, val hosts: (String) -> Boolean) {

    class Answer(val data: ByteArray, val response: Response)

    /** Ephemeral client without automatic redirects; [data] follows them. */
    val client: OkHttpClient =
        TransportPolicy.ephemeral()
            .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

    /** Runs [request] to the end and follows up to 20 redirects that the
     *  transport policy allows.
     *  Returns the buffered body and the LAST response. */
    @Throws(IOException::class)
    suspend fun data(request: Request): Answer {
        /**
         * The first URL is checked before any network call is made.
         */
        if (!TransportPolicy.allows(request.url, hosts)) {
            throw IOException("App Transport Security requires a secure connection")
        }
        var current = request
        val maxRedirects = 20
        for (i in 0 until maxRedirects) {
            val response = client.newCall(current).await()
            val location = response.header("Location")
            // Location is resolved against the current URL. If it cannot be resolved, the loop
            // stops and this response is returned.
            val next = if (response.isRedirect && location != null) current.url.resolve(location) else null
            // A redirect to a target the policy refuses is not followed. The redirect response
            // itself is returned.
            if (next == null || !TransportPolicy.allows(next, hosts)) {
                // The body is buffered and the response closed here. Callers read Answer.data, not
                // the response body.
                val body = response.use { it.body.bytes() }
                if (!TransportPolicy.allows(response.request.url, hosts)) {
                    throw IOException("Bad server response")
                }
                return Answer(body, response)
            }
            // Closed before the next call, so its connection is released.
            response.close()
            // 307 and 308 keep method and body; other redirects become a GET.
            val keepMethod = response.code == 307 || response.code == 308
            val builder = current.newBuilder().url(next)
            // Any request body is dropped; the other headers carry over from the current request.
            if (!keepMethod) builder.method("GET", null)
            current = builder.build()
        }
        /**
         * Reached after 20 followed redirects without a final answer.
         */
        throw IOException("Too many redirects")
    }

    /** Convenience over an https:// URL string (the form the managed keys
     *  deliver). */
    @Throws(IOException::class)
    suspend fun data(url: String): Answer {
        val parsed = url.toHttpUrlOrNull() ?: throw IOException("Bad URL")
        return data(Request.Builder().url(parsed).build())
    }
}
