package com.selbelor.meet.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Password-based sign-in. An instance owns the OkHttp client used for
 * sign-in only.
 *
 * The client runs with redirect-following disabled — a 3xx response
 * is handed to [PasswordSignIn.answer] rather than being followed.
 */
class PasswordSignInClient {
    val client: OkHttpClient = configuration().build()

    suspend fun signIn(
        org: PasswordSignIn.Org,
        username: String,
        password: String,
        keyThumbprint: String,
    ): PasswordSignIn.Answer {
        val request = PasswordSignIn.request(org, username, password, keyThumbprint)
        val (httpStatus, body) = try {
            // Status and body are read before the response closes, so any status, 3xx included,
            // reaches answer.
            client.newCall(request).await()
                .use { response -> response.code to response.body!!.bytes() }
        } catch (e: IOException) {
            // Only I/O failures become a message.
            throw MeetError.Message(PasswordSignIn.networkWords(e, org))
        }
        return PasswordSignIn.answer(httpStatus, body)
    }

    companion object {
        /** Shared instance. */
        val shared: PasswordSignInClient = PasswordSignInClient()

        /**
         * Both redirect flags are off, so cross-scheme redirects are not followed either;
         * callTimeout caps the whole call at 20 seconds.
         */
        fun configuration(): OkHttpClient.Builder =
            TransportPolicy.ephemeral()
                .callTimeout(20, TimeUnit.SECONDS)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
    }
}
