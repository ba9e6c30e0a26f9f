package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.dicts

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Load the DM previews for [batch] in parallel: each peer makes a `GET /v1/dm/history` with
 *  `limit=1`; a failed or empty fetch yields a null preview. */
internal suspend fun loadDmPreviewBatch(
    batch: List<String>, client: RelayClient, session: String,
): List<Pair<String, ChatLastCache?>> = coroutineScope {
    val peers = batch.map { peer ->
        async {
            val res = try {
                client.get("/v1/dm/history", mapOf("session" to session, "with" to peer, "limit" to "1"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Only the newest message matters; with limit=1 it is the single one returned.
            val last = res?.dicts("messages")?.lastOrNull()?.let { ChatMessage(it) }
            peer to if (last == null) null else ChatLastCache(last.from, last.fromName, last.previewText, last.ts)
        }
    }
    // Results keep batch order; a failed fetch yields a null preview instead of failing the batch.
    peers.awaitAll()
}
