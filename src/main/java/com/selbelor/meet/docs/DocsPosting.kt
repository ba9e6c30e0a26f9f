package com.selbelor.meet.docs

import com.selbelor.meet.chat.ChatDocRowKey
import com.selbelor.meet.core.MeetError

/** The document wire boundary: prepares, sends and posts document data. */
interface DocsPosting {
    /**
     * Only prepare declares MeetError.Message; send reports its result as a DocsPostOutcome rather
     * than declaring one.
     */
    @Throws(MeetError.Message::class)
    suspend fun prepare(merged: ByteArray, g: Long, newType: String?): ByteArray
    suspend fun send(body: ByteArray): DocsPostOutcome
    suspend fun postAware(a: ByteArray, h: ByteArray, n: Long)
    suspend fun postSnapshot(
        u: ByteArray, sv: ByteArray, upto: List<ChatDocRowKey>
    )

    /** Maps a failed post to its outcome. */
    fun classify(error: Throwable): DocsPostOutcome
}
